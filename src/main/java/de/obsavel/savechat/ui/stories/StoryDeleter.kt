package de.obsavel.savechat.ui.stories

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Story

// Deletes the story (failures ignored), then refreshes the stories and closes the viewer.
private suspend fun storyDeleter(story: Story, onClose: () -> Unit) {
    runCatching { ServiceLocator.api.deleteStory(story.id) }
    // Refresh and close run even when the delete call failed.
    ServiceLocator.stories.refresh()
    onClose()
}
