package com.torvibex.app.net

/**
 * The one setting for where the app's servers are: the JVM system property `torvibex.server`, a
 * base URL such as http://127.0.0.1:8808. When it is set, `https://host/path` becomes
 * `<base>/host/path`; when it is not, the URL is returned as written.
 */
fun serverUrl(url: String): String =
    System.getProperty("torvibex.server")?.let { it.trimEnd('/') + "/" + url.substringAfter("://") } ?: url
