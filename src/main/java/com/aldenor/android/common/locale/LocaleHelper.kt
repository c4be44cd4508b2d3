/*
 * Works out the device's country, language and phone calling code, and builds alphabetised,
 * sectioned lists of languages and countries. The country comes from the SIM first, then the
 * mobile network, then the system locale. getPhoneCode looks that country up in a fixed map keyed
 * by lower-case ISO codes. getLanguageSections and getCountrySections both group the JVM's
 * available locales by first letter, put a header LocaleItem of type 1 before each letter group,
 * and return the flat list together with a list of just the headers.
 */
package com.aldenor.android.common.locale

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.SparseIntArray
import java.util.HashMap
import java.util.Locale

object LocaleHelper {
    /**
     * The SIM code is used when it is non-empty, the network code when it is non-null and
     * non-empty, and otherwise the locale's country, which may itself be empty. The SIM value is
     * returned as reported, while the network value is upper-cased, so the case of the result can
     * differ from one call to another.
     */
    fun getCountryCode(context: Context): String = getSimCountryCode(context)
            .takeIf { it.isNotEmpty() }
            ?: getNetworkCountry(context)
                    .takeIf { !it.isNullOrEmpty() }
            ?: getLocaleCountry(context)

    private fun getSimCountryCode(context: Context): String {
        return (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simCountryIso
    }

    private fun getLocaleCountry(context: Context): String {
        return getSystemLocale(context).country
    }

    fun getLanguageCode(context: Context): String {
        val languageCode = getSystemLocale(context).language
        // Java reports Indonesian with the legacy code "in"
        return if (languageCode == "in") {
            "id"
        } else {
            languageCode
        }
    }

    /**
     * From Android N onward the first configured locale is used, and the JVM default is used when
     * the list is empty or its first entry is null. Older versions read only the JVM default.
     */
    fun getSystemLocale(context: Context): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales.takeUnless { it.isEmpty || it[0] == null }?.get(0)
                    ?: Locale.getDefault()
        } else {
            Locale.getDefault()
        }
    }

    private fun getNetworkCountry(context: Context): String? {
        try {
            val tm = context
                    .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // On CDMA phones no network country is read and null is returned. Any exception from
            // the telephony query is swallowed and also yields null.
            if (tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                // Locale.US keeps the upper-casing independent of the device locale.
                return tm.networkCountryIso?.toUpperCase(Locale.US)
            }
        } catch (e: Exception) {
        }

        return null
    }

    /**
     * Maps lower-case two-letter ISO country codes to calling codes. Several keys share a value;
     * for example, "us" and "ca" both map to 1.
     */
    private val countryCodes = HashMap<String, Int>().apply {
        put("af", 93)
        put("al", 355)
        put("dz", 213)
        put("as", 1684)
        put("ad", 376)
        put("ao", 244)
        put("ai", 1264)
        put("aq", 672)
        put("ag", 1268)
        put("ar", 54)
        put("am", 374)
        put("aw", 297)
        put("au", 61)
        put("at", 43)
        put("az", 994)
        put("bs", 1242)
        put("bh", 973)
        put("bd", 880)
        put("bb", 1246)
        put("by", 375)
        put("be", 32)
        put("bz", 501)
        put("bj", 229)
        put("bm", 1441)
        put("bt", 975)
        put("bo", 591)
        put("ba", 387)
        put("bw", 267)
        put("br", 55)
        put("io", 246)
        put("vg", 1284)
        put("bn", 673)
        put("bg", 359)
        put("bf", 226)
        put("bi", 257)
        put("kh", 855)
        put("cm", 237)
        put("ca", 1)
        put("cv", 238)
        put("ky", 1345)
        put("cf", 236)
        put("td", 235)
        put("cl", 56)
        put("cn", 86)
        put("cx", 61)
        put("cc", 61)
        put("co", 57)
        put("km", 269)
        put("ck", 682)
        put("cr", 506)
        put("hr", 385)
        put("cu", 53)
        put("cw", 599)
        put("cy", 357)
        put("cz", 420)
        put("cd", 243)
        put("dk", 45)
        put("dj", 253)
        put("dm", 1767)
        put("do", 1809)
        put("tl", 670)
        put("ec", 593)
        put("eg", 20)
        put("sv", 503)
        put("gq", 240)
        put("er", 291)
        put("ee", 372)
        put("et", 251)
        put("fk", 500)
        put("fo", 298)
        put("fj", 679)
        put("fi", 358)
        put("fr", 33)
        put("pf", 689)
        put("ga", 241)
        put("gm", 220)
        put("ge", 995)
        put("de", 49)
        put("gh", 233)
        put("gi", 350)
        put("gr", 30)
        put("gl", 299)
        put("gd", 1473)
        put("gu", 1671)
        put("gt", 502)
        put("gg", 1481)
        put("gn", 224)
        put("gw", 245)
        put("gy", 592)
        put("ht", 509)
        put("hn", 504)
        put("hk", 852)
        put("hu", 36)
        put("is", 354)
        put("in", 91)
        put("id", 62)
        put("ir", 98)
        put("iq", 964)
        put("ie", 353)
        put("im", 1624)
        put("il", 972)
        put("it", 39)
        put("ci", 225)
        put("jm", 1876)
        put("jp", 81)
        put("je", 1534)
        put("jo", 962)
        put("kz", 7)
        put("ke", 254)
        put("ki", 686)
        put("xk", 383)
        put("kw", 965)
        put("kg", 996)
        put("la", 856)
        put("lv", 371)
        put("lb", 961)
        put("ls", 266)
        put("lr", 231)
        put("ly", 218)
        put("li", 423)
        put("lt", 370)
        put("lu", 352)
        put("mo", 853)
        put("mk", 389)
        put("mg", 261)
        put("mw", 265)
        put("my", 60)
        put("mv", 960)
        put("ml", 223)
        put("mt", 356)
        put("mh", 692)
        put("mr", 222)
        put("mu", 230)
        put("yt", 262)
        put("mx", 52)
        put("fm", 691)
        put("md", 373)
        put("mc", 377)
        put("mn", 976)
        put("me", 382)
        put("ms", 1664)
        put("ma", 212)
        put("mz", 258)
        put("mm", 95)
        put("na", 264)
        put("nr", 674)
        put("np", 977)
        put("nl", 31)
        put("an", 599)
        put("nc", 687)
        put("nz", 64)
        put("ni", 505)
        put("ne", 227)
        put("ng", 234)
        put("nu", 683)
        put("kp", 850)
        put("mp", 1670)
        put("no", 47)
        put("om", 968)
        put("pk", 92)
        put("pw", 680)
        put("ps", 970)
        put("pa", 507)
        put("pg", 675)
        put("py", 595)
        put("pe", 51)
        put("ph", 63)
        put("pn", 64)
        put("pl", 48)
        put("pt", 351)
        put("pr", 1787)
        put("qa", 974)
        put("cg", 242)
        put("re", 262)
        put("ro", 40)
        put("ru", 7)
        put("rw", 250)
        put("bl", 590)
        put("sh", 290)
        put("kn", 1869)
        put("lc", 1758)
        put("mf", 590)
        put("pm", 508)
        put("vc", 1784)
        put("ws", 685)
        put("sm", 378)
        put("st", 239)
        put("sa", 966)
        put("sn", 221)
        put("rs", 381)
        put("sc", 248)
        put("sl", 232)
        put("sg", 65)
        put("sx", 1721)
        put("sk", 421)
        put("si", 386)
        put("sb", 677)
        put("so", 252)
        put("za", 27)
        put("kr", 82)
        put("ss", 211)
        put("es", 34)
        put("lk", 94)
        put("sd", 249)
        put("sr", 597)
        put("sj", 47)
        put("sz", 268)
        put("se", 46)
        put("ch", 41)
        put("sy", 963)
        put("tw", 886)
        put("tj", 992)
        put("tz", 255)
        put("th", 66)
        put("tg", 228)
        put("tk", 690)
        put("to", 676)
        put("tt", 1868)
        put("tn", 216)
        put("tr", 90)
        put("tm", 993)
        put("tc", 1649)
        put("tv", 688)
        put("vi", 1340)
        put("ug", 256)
        put("ua", 380)
        put("ae", 971)
        put("gb", 44)
        put("us", 1)
        put("uy", 598)
        put("uz", 998)
        put("vu", 678)
        put("va", 379)
        put("ve", 58)
        put("vn", 84)
        put("wf", 681)
        put("eh", 212)
        put("ye", 967)
        put("zm", 260)
        put("zw", 263)
    }

    private val countryCodeArray = SparseIntArray()

    /**
     * When countryCode is null the device country is detected. The code is then lower-cased and
     * looked up, and any code not in the map gives 1. Example: "GB" becomes "gb" and yields 44; ""
     * yields 1.
     */
    fun getPhoneCode(context: Context, countryCode: String?): Int {
        val myCountryCode = (countryCode ?: getCountryCode(context))
            ?.toLowerCase(Locale.US) ?: return 1
        return countryCodes[myCountryCode] ?: 1
    }

    /**
     * Returns every entry with its headers, plus the headers alone. Each header's code is its own
     * index in the full list, so a section can be mapped to a position.
     */
    fun getLanguageSections(): Pair<List<LocaleItem>, List<LocaleItem>> {
        val locales = Locale.getAvailableLocales()
        val displays = hashSetOf<String>()
        val languageMap = hashMapOf<Char, MutableList<LocaleItem>>()

        for (locale in locales) {
            val displayLanguage = locale.getDisplayLanguage(Locale.US)
            // Languages are de-duplicated by their US-English display name, so the first locale
            // returned for each name stands for every locale that shares it. Each of these entries
            // gets code 0 and type 0.
            if (!TextUtils.isEmpty(displayLanguage) && !displays.contains(displayLanguage)) {
                displays.add(displayLanguage)
                // Groups are keyed by the upper-cased first letter of the display name.
                val char = displayLanguage[0].toUpperCase()
                val list = languageMap[char] ?: arrayListOf()
                languageMap[char] = list
                list.add(LocaleItem(locale, 0))
            }
        }

        val finalResults = arrayListOf<LocaleItem>()
        val sectionResults = arrayListOf<LocaleItem>()
        val sortedChars = languageMap.keys.toMutableList()
        // Chars sort by UTF-16 value, so the groups come out in code-point order rather than
        // locale-aware alphabetical order.
        sortedChars.sort()
        for (char in sortedChars) {
            // A header has an empty language, the letter as its country, its position in
            // finalResults as its code, and type 1. Example: if group A holds 3 languages, header
            // A gets code 0 and header B gets code 4 (1 header plus 3 entries).
            val item = LocaleItem(Locale("", char.toString()), finalResults.size, 1)
            finalResults.add(item)
            sectionResults.add(item)
            // The key comes from the map's own key set, so this lookup always finds a list.
            languageMap[char]!!.let {
                finalResults.addAll(it)
            }
        }
        return Pair(finalResults, sectionResults)
    }

    /**
     * When tagetLocale is given, only locales with the same language are considered; when it is
     * null, all locales are. Each ISO country appears at most once, carrying its calling code from
     * countryCodes, or 0 when it has none.
     */
    fun getCountrySections(tagetLocale: Locale?): Pair<List<LocaleItem>, List<LocaleItem>> {
        val locales = Locale.getAvailableLocales()
        val countryMap = hashMapOf<Char, MutableList<LocaleItem>>()
        val allIsoCountryCodes = hashSetOf<String>()
        val allIsoCodes = Locale.getISOCountries()
        allIsoCodes.forEach {
            allIsoCountryCodes.add(it.toLowerCase(Locale.US))
        }
        for (locale in locales) {
            val countryName = locale.getDisplayCountry(Locale.US)
            if (tagetLocale != null && tagetLocale.language != locale.language) {
                continue
            }
            val countryCode = locale.country.toLowerCase(Locale.US)
            // A locale counts only if it has a display country and its region is one of
            // Locale.getISOCountries, so other region codes are dropped. Removing the code from
            // the set means the first locale seen for a country is the one kept.
            if (!TextUtils.isEmpty(countryName) && allIsoCountryCodes.contains(countryCode)) {
                allIsoCountryCodes.remove(countryCode)
                // Unlike the language groups, this first letter is not upper-cased.
                val char = countryName[0]
                val list = countryMap[char] ?: arrayListOf()
                countryMap[char] = list
                list.add(LocaleItem(locale, countryCodes[countryCode] ?: 0))
            }
        }
        val finalResults = arrayListOf<LocaleItem>()
        val sectionResults = arrayListOf<LocaleItem>()
        val sortedChars = countryMap.keys.toMutableList()
        sortedChars.sort()
        for (char in sortedChars) {
            // Headers follow the same scheme as the language sections, with the code set to the
            // header's index in finalResults.
            val item = LocaleItem(Locale("", char.toString()), finalResults.size, 1)
            finalResults.add(item)
            sectionResults.add(item)
            countryMap[char]!!.let {
                finalResults.addAll(it)
            }
        }
        return Pair(finalResults, sectionResults)
    }
}
