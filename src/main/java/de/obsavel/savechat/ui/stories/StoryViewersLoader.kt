package de.obsavel.savechat.ui.stories

import androidx.compose.runtime.MutableState
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Story
import de.obsavel.savechat.data.model.StoryView

// Loads who viewed the story; an empty list if the request fails.
private suspend fun storyViewersLoader(
    story: Story,
    viewers: MutableState<List<StoryView>>,
) {
    // Any thrown error becomes an empty list, so a failed load looks the same as no viewers.
    val loaded = runCatching { ServiceLocator.api.storyViews(story.id) }.getOrDefault(emptyList())
    setStoryViewerViewers(viewers, loaded)
}
