// Stand-in for the maker's SDP parser: splits an SDP into its media sections and reads each one's msid.
package io.evbenor.media.utils.sdp

object SDPUtils {
    class MediaSection(val type: String, var msid: String? = null)

    class ParsedSdp(val media: List<MediaSection>)

    fun parse(sdp: String): ParsedSdp {
        val media = mutableListOf<MediaSection>()
        for (line in sdp.lines().map { it.trim() }) {
            if (line.startsWith("m=")) {
                media.add(MediaSection(line.removePrefix("m=").substringBefore(' ')))
            } else if (line.startsWith("a=msid:")) {
                media.lastOrNull()?.msid = line.removePrefix("a=msid:")
            }
        }
        return ParsedSdp(media)
    }
}
