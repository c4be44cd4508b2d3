/*
 * Parses LRC text into sentences. Each time tag on a line yields one entry, all entries are sorted
 * by start time, and each sentence ends where the next one starts; the last one never ends.
 */
package com.aldenor.android.bach.playing.lyrics

/**
 * A track's lyric parsed from LRC text: lines like "[01:02.50]text" become sentences in time
 * order, each ending where the next begins. Lines without a time tag are left out.
 */
class Lyric(text: String) {
    val sentences = ArrayList<Sentence>()

    init {
        val timed = ArrayList<Pair<Long, String>>()
        for (line in text.lines()) {
            val tags = TIME_TAG.findAll(line).toList()
            if (tags.isEmpty()) continue
            // The text after the last tag belongs to every tag on the line, so "[00:10][00:40]la"
            // gives two sentences, at 10000 and 40000 ms.
            val content = line.substring(tags.last().range.last + 1).trim()
            for (tag in tags) {
                val (min, sec, frac) = tag.destructured
                // The fraction is read as a decimal, not as hundredths: "50" gives 500 ms, "5"
                // also gives 500, and "05" gives 50.
                val fraction = if (frac.isEmpty()) 0L else (("0.$frac").toDouble() * 1000).toLong()
                // Example: "[01:02.50]" gives (1*60+2)*1000+500 = 62500 ms.
                timed.add((min.toLong() * 60 + sec.toLong()) * 1000 + fraction to content)
            }
        }
        // sortBy is stable, so entries with equal times keep their order in the text.
        timed.sortBy { it.first }
        for ((index, item) in timed.withIndex()) {
            val end = if (index + 1 < timed.size) timed[index + 1].first else Long.MAX_VALUE
            sentences.add(Sentence(item.second, item.first, end))
        }
    }

    companion object {
        private val TIME_TAG = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")
    }
}
