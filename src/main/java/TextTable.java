/*
 * Splits the resource at newlines and maps each line's integer id before '=' to its trimmed text
 * after it.
 */
import java.util.Hashtable;

/**
 * The texts of one language, from a resource of lines "id=text".
 */
public class TextTable {

    private final Hashtable texts = new Hashtable();

    public TextTable(String resource) {
        String data = Resources.readText(resource);
        for (int start = 0, end; start < data.length(); start = end + 1) {
            end = data.indexOf('\n', start);
            if (end == -1) {
                end = data.length();
            }
            int equals = data.indexOf('=', start);
            // Lines without '=' are skipped; a later duplicate id replaces the earlier text, and a
            // non-numeric id throws NumberFormatException.
            if (equals != -1 && equals < end) {
                texts.put(Integer.valueOf(data.substring(start, equals).trim()), data.substring(equals + 1, end).trim());
            }
        }
    }

    public String get(int id) {
        // An unknown id gives null.
        return (String) texts.get(new Integer(id));
    }

}
