package device

import org.xmlpull.v1.XmlPullParser

/**
 * Finds the remote config defaults XML (Firebase's defaults format: a <defaultsMap> of <entry>
 * elements with <key> and <value>); null when the program has none.
 */
fun interface DefaultsXmlLocator {
    fun openDefaultsXml(): XmlPullParser?
}
