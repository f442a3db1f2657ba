package de.obsavel.savechat.ui.stories

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlin.Unit
import kotlinx.coroutines.CoroutineScope

// Callback that runs the composer's publish step with its current state.
private fun storyComposerPublishRef(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    ctx: Context,
    onDone: () -> Unit,
    picked: MutableState<Uri?>,
    caption: MutableState<String>,
    bg: MutableState<String?>,
): () -> Unit = { storyComposerPublish(scope, busy, err, ctx, onDone, picked, caption, bg) }
