/*
 * Cleans a reply by dropping short parenthesised asides, then cuts it into chat bubbles. Sentences
 * end at Chinese or ASCII end marks or newlines. Short sentences are packed together, and overlong
 * ones are hard-cut at commas or spaces. platformInstruction picks the tone line for the current
 * platform, and pauseMillis spaces out the bubbles.
 */
package com.torvibex.app.chat

/**
 * 把 Torvibex 的一段回复整理成“像真人聊天”的输出：
 * 去括号动作/旁白、按句切成气泡。
 */
object ChatStyle {

    /** 当前聊天渠道。不同渠道给 LLM 的语气指令不同。 */
    enum class Platform(val label: String) { APP("Torvibex App"), WECHAT("微信"), WECOM("企业微信"), QQ("QQ"), COMMUNITY("社区") }

    /**
     * Volatile, so a platform set on one thread is visible to other threads that read it.
     */
    @Volatile var platform: Platform = Platform.APP

    /** 动作描写关键词（括号里出现这些就当作动作剔除）。 */
    private val actionWords = listOf(
        "微笑", "笑", "点头", "摇头", "叹气", "沉默", "皱眉", "挑眉", "眨眼", "低头", "抬头",
        "转身", "伸手", "拥抱", "抱住", "亲吻", "靠近", "后退", "停顿", "轻声", "认真", "无奈",
        "耸肩", "歪头", "垂眼", "咬唇", "脸红", "呼吸", "握住", "松开", "拍了拍", "摸了摸",
        "想了想", "顿了顿", "笑了笑", "点点头", "摇摇头", "看了看", "叹了口气"
    )
    /**
     * Matches one level of full- or half-width parentheses holding 1–20 non-parenthesis
     * characters. Longer or nested asides are left as they are.
     */
    private val paren = Regex("""[（(]([^（）()]{1,20})[）)]""")

    /** 剔除括号里的动作/旁白：含动作词，或不超过 10 字且不含数字和英文字母的括注。 */
    fun stripActions(text: String): String {
        var t = paren.replace(text) { m ->
            val inner = m.groupValues[1].trim()
            val isAction = actionWords.any { inner.contains(it) }
            val looksTechnical = inner.any { it.isDigit() } || inner.any { it in 'a'..'z' || it in 'A'..'Z' }
            // Example: "（轻轻地）" is removed as short non-technical text, while "（v2）" stays because
            // it holds a letter and a digit.
            if (isAction || (inner.length <= 10 && !looksTechnical)) "" else m.value
        }
        // 收紧剔除留下的多余空白/空行
        t = t.replace(Regex("""[ \t]+"""), " ").replace(Regex("""\n{3,}"""), "\n\n").trim()
        return t
    }

    /** 按句子切成气泡；累积不超过 [maxChars]，每个气泡最多含 2 个句末标点。 */
    fun split(text: String, maxChars: Int = 60): List<String> {
        val t = text.trim()
        if (t.isEmpty()) return emptyList()
        val sentences = ArrayList<String>()
        val buf = StringBuilder()
        for (ch in t) {
            buf.append(ch)
            if (ch in "。！？!?…\n") {
                val s = buf.toString().trim()
                if (s.isNotEmpty()) sentences.add(s)
                buf.clear()
            }
        }
        if (buf.isNotBlank()) sentences.add(buf.toString().trim())

        val out = ArrayList<String>()
        var cur = StringBuilder()
        fun flush() {
            val s = cur.toString().trim()
            if (s.isNotEmpty()) out.add(s)
            cur = StringBuilder()
        }
        for (s in sentences) {
            if (s.length > maxChars) {
                flush()
                out.addAll(splitLong(s, maxChars))
                continue
            }
            // Because no sentence here exceeds maxChars, flushing first keeps every bubble within
            // maxChars. With maxChars 60, a 40-char buffer followed by a 25-char sentence flushes
            // before appending.
            if (cur.length + s.length > maxChars) flush()
            cur.append(s)
            if (cur.count { it in "。！？!?…" } >= 2) flush()
        }
        flush()
        return out.ifEmpty { listOf(t) }
    }

    /** 单个过长句子按分隔符硬切。 */
    private fun splitLong(sentence: String, maxChars: Int): List<String> {
        val out = ArrayList<String>()
        var s = sentence
        while (s.length > maxChars) {
            // Searches backwards from index maxChars, so a piece, including its separator, is at
            // most maxChars+1 chars. With no separator, or one before maxChars/2, the cut falls at
            // maxChars. Example: maxChars 60 with a comma at index 20 gives a 61-char piece.
            var cut = s.lastIndexOfAny(charArrayOf('，', ',', '、', '；', ';', ' '), maxChars)
            if (cut < maxChars / 2) cut = maxChars
            out.add(s.substring(0, cut + 1).trim())
            s = s.substring(cut + 1).trim()
        }
        if (s.isNotEmpty()) out.add(s)
        return out
    }

    /**
     * 给 LLM 的平台化语气约束；未开启时返回 null。
     */
    fun platformInstruction(enabled: Boolean): String? {
        if (!enabled) return null
        return when (platform) {
            Platform.APP -> "当前是 Torvibex App 的私密一对一聊天。句子短、口语化，不要客服腔，不要 Markdown。"
            Platform.WECHAT -> "当前是微信私聊。回复更短，通常一到两句；不要 Markdown，不要长段落。"
            Platform.WECOM -> "当前是企业微信。保持自然但克制，少用表情和网络梗，信息清楚。"
            Platform.QQ -> "当前是 QQ 私聊。可以更活泼、短句、适度网络口语，但不要刷屏。"
            Platform.COMMUNITY -> "当前是社区/群聊。先回应被 @ 的内容，避免长篇，注意公共场合。"
        }
    }

    /** 气泡之间的“打字”停顿，按气泡长度估算，夹在 450–1100ms。 */
    fun pauseMillis(chunk: String): Long =
        (420L + chunk.length * 12L).coerceIn(450L, 1100L)
}
