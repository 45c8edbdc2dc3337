/*
 * Checks that network models decode with kotlinx.serialization: a live stream response is read
 * from its data object, and a design token's hyphenated border values map to enum constants. Each
 * test also asserts that a missing required key or an unknown enum value makes decoding throw
 * SerializationException.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ModelsTest {
    /**
     * The bad inputs below are cut from this text by string replacement, which changes every
     * occurrence, so the theme entry and the word fat must each appear exactly once.
     */
    private val token = """{"border_radius":"extra-rounded","border_width":"fat","spacing_base":4,"theme":"dark",
        |"colors":{"brand":"#2160fd","background":"#000000","text":"#ffffff"}}""".trimMargin()

    @Test
    fun `an active live stream is read from under data`() {
        val response = Json.decodeFromString<ActiveLiveStreamResponse>(
            """{"data":{"liveStreamUrl":"https://live/room.m3u8","state":"LIVE"}}"""
        )
        assertEquals(LiveStreamData("https://live/room.m3u8", LiveStreamState.LIVE), response.data)
        assertThrows<SerializationException> { Json.decodeFromString<ActiveLiveStreamResponse>("{}") }
    }

    @Test
    fun `a design token reads its border types and refuses a missing key or an unknown border`() {
        val decoded = Json.decodeFromString<UserPresetDesignToken>(token)
        assertEquals(BorderRadiusType.EXTRA_ROUNDED, decoded.borderRadius)
        assertEquals(BorderWidthType.FAT, decoded.borderWidth)
        assertEquals("#2160fd", decoded.colors.brand)
        assertThrows<SerializationException> { Json.decodeFromString<UserPresetDesignToken>(token.replace(""""theme":"dark",""", "")) }
        assertThrows<SerializationException> { Json.decodeFromString<UserPresetDesignToken>(token.replace("fat", "thick")) }
    }
}
