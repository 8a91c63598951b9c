/*
 * Holds the translated text for one document type in one language, with an ElementTranslation for
 * each element path. The constructor indexes the given element translations by their xpath, and
 * translation(xpath) looks one up. When no element translations are given, no index is built, and
 * both lookup methods return null.
 */
package arc.xml;

import arc.utils.CollectionUtil;
import arc.utils.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DocumentTranslation {

    /**
     * Translated description, instructions and singular and plural labels for the element at one
     * xpath; equals compares all five strings through StringUtil.equals.
     */
    public static class ElementTranslation {
        private String _description;
        private String _instructions;
        private String _label;
        private String _labelPlural;
        private String _xpath;

        public ElementTranslation(String xpath, String description, String instructions,
                String label, String labelPlural) {
            _description = description;
            _instructions = instructions;
            _label = label;
            _labelPlural = labelPlural;
            _xpath = xpath;
        }

        public String description() {
            return _description;
        }

        public String instructions() {
            return _instructions;
        }

        public String label() {
            return _label;
        }

        public String labelPlural() {
            return _labelPlural;
        }

        public String xpath() {
            return _xpath;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof ElementTranslation)) {
                return false;
            }
            ElementTranslation et = (ElementTranslation) o;
            return StringUtil.equals(et._description, _description) &&
                    StringUtil.equals(et._instructions, _instructions) &&
                    StringUtil.equals(et._label, _label) &&
                    StringUtil.equals(et._labelPlural, _labelPlural) &&
                    StringUtil.equals(et._xpath, _xpath);
        }
    }

    private String _language;
    private String _description;
    private String _type;
    private Map<String, DocumentTranslation.ElementTranslation> _translations;

    public DocumentTranslation(String language, String description, String type, Collection<ElementTranslation> translations) {
        _language = language;
        _description = description;
        _type = type;
        // Leaves _translations null, which is why the accessors below check CollectionUtil.isEmpty
        // before using it.
        if (CollectionUtil.isEmpty(translations)) {
            return;
        }
        _translations = new HashMap<String, ElementTranslation>(translations.size());
        for (ElementTranslation et : translations) {
            // The map is keyed by xpath, so if two entries share an xpath the later one in
            // iteration order replaces the earlier.
            _translations.put(et.xpath(), et);
        }
    }

    public String language() {
        return _language;
    }

    public String description() {
        return _description;
    }

    public String type() {
        return _type;
    }

    public DocumentTranslation.ElementTranslation translation(String xpath) {
        if (CollectionUtil.isEmpty(_translations)) {
            return null;
        }
        // Returns null both when no translations exist and when the xpath has no entry.
        return _translations.get(xpath);
    }

    public Collection<DocumentTranslation.ElementTranslation> translations() {
        if (CollectionUtil.isEmpty(_translations)) {
            return null;
        }
        // HashMap.values() is a view backed by the map, in no set order.
        return _translations.values();
    }
}
