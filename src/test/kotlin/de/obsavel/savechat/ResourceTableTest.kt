/*
 * Reads every nested class of R and every field in each by reflection, and for each id asks the
 * app context's Resources for its type and entry name. Ids whose names differ, or which the table
 * does not know, are collected, so a failure lists all wrong ids at once.
 */
package de.obsavel.savechat

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Every id of the hand-written R names the same type and entry in the resource table that aapt built. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceTableTest {
    @Test
    fun everyIdOfRMatchesTheCompiledTable() {
        val resources = ApplicationProvider.getApplicationContext<Context>().resources
        val mismatches = R::class.java.declaredClasses.flatMap { type ->
            type.declaredFields.mapNotNull { field ->
                val id = field.getInt(null)
                // Style fields use underscores where the entry has dots: a field Theme_App is
                // expected as style/Theme.App; in every other type the field name is the entry
                // name.
                val expected = "${type.simpleName}/${field.name.replace('_', '.').takeIf { type.simpleName == "style" } ?: field.name}"
                // An id the table does not know makes the lookup throw; runCatching turns that
                // into missing so it still appears in the report.
                val actual = runCatching { "${resources.getResourceTypeName(id)}/${resources.getResourceEntryName(id)}" }
                    .getOrElse { "missing" }
                if (actual == expected) null else "$expected (0x${id.toString(16)}): $actual"
            }
        }
        assertEquals(emptyList<String>(), mismatches)
    }
}
