/*
 * Builds the content of one moment card and returns it as a composable lambda instead of drawing
 * it directly. The whenLabel extension formats the moment's time, in milliseconds since the epoch,
 * as month-day and hour:minute. Like and delete go through actions built from the moment and the
 * shared list state, so a tap can change the list the card belongs to.
 */
package com.torvibex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvibex.app.Store
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A moment's time, as shown on its card. */
val Store.Moment.whenLabel: String
    get() = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(time))

/** One moment card's content: who posted, the text, the time, like and delete. */
fun MomentCardContent(
    moment: Store.Moment,
    contact: Store.Contact,
    listState: MutableState<List<Store.Moment>>,
): @Composable () -> Unit = {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // An "ai" author shows the contact's name. Any other author shows "我".
        Text(
            if (moment.author == "ai") contact.name else "我",
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = ink
        )
        Text(moment.text, fontSize = 13.5.sp, color = ink, lineHeight = 22.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Weight 1 lets the time fill the row, which pushes like and delete to the right.
            Text(moment.whenLabel, Modifier.weight(1f), fontSize = 10.sp, color = inkFaint)
            // A liked moment shows a filled heart in the accent colour, and an unliked one an
            // outline heart. The like count follows after a space, for example "♥ 3".
            Text(
                (if (moment.liked) "♥ " else "♡ ") + moment.likes,
                Modifier.clickable(onClick = LikeMomentAction(moment, listState)),
                fontSize = 12.sp, color = if (moment.liked) accent else inkSoft
            )
            // Delete acts on the tap alone; nothing asks for confirmation first.
            Text("删除", Modifier.clickable(onClick = DeleteMomentAction(moment, listState)), fontSize = 12.sp, color = danger)
        }
    }
}
