/*
 * Walks every nested class of R by reflection and checks that each id field resolves to a resource
 * with the same type name and entry name, with dots in entry names compared as underscores.
 */
package com.example

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun committedIdsResolveToTheirResources() {
        val res = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                assertEquals(type.simpleName, res.getResourceTypeName(id))
                assertEquals(field.name, res.getResourceEntryName(id).replace('.', '_'))
            }
        }
    }
}
