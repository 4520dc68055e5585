package com.ixrilia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides string resources encapsulation and access. It reads all
 * non-empty lines of the resource file and stores them under contiguous indexes.
 * Some limited percent-sign variable expansion is also performed.
 * 
 */
@SuppressWarnings({ "CyclicClassDependency" })
public final class Strings
{
    private static final char CARRIAGE_RETURN_CHAR = '\r';
    private static final char ESCAPE_CHAR = '\\';
    private static final char LINE_FEED_CHAR = '\n';
    private static final char VARIABLE_CHAR = '%';
    private static final int BUFFER_CAPACITY_INCREMENT = 512;
    private static final int INITIAL_BYTE_BUFFER_SIZE = 1024;
    private static final String DEFAULT_LOCALE_NAME = "en-US";
    private static final String LOCALE_RESOURCE_FILE_PREFIX = "/zc-";
    private static final String LOCALE_RESOURCE_FILE_EXTENSION = ".txt";

    private String[] values;
    private static Strings instance;
    private static String resourceName;
    private static String resourceEncoding;

    // Holds the parsed line table; index N is the N-th non-empty line of the resource, with no
    // gaps.
    private Strings(String[] values)
    {
        this.values = values;
    }
    
    // Re-reads whichever resource is currently named, so a setResourceName call takes effect on
    // the existing instance.
    public void reload()
    {
    	this.values = createNewStrings().values;
    }

    // Expands the stored line: a backslash emits the next character literally, and "%N" emits
    // variables[N]. With "Hi %0!" and {"Bob"} the result is "Hi Bob!". Returns null for an
    // out-of-range index.
    public String get(int index, Object[] variables)
    {
        if ((index < 0) || (index >= values.length) || (values[index] == null))
        {
            return null;
        }

        String val = values[index];
        StringBuffer res = new StringBuffer();

        for (int i = 0; i < val.length(); i++)
        {
            char c = val.charAt(i);
            if (c == ESCAPE_CHAR)
            {
                // A backslash as the last character reads past the end and throws
                // StringIndexOutOfBoundsException.
                res.append(val.charAt(i + 1));
                i++;
            }
            else if (c == VARIABLE_CHAR)
            {
                // Read the variable number
                StringBuffer varStr = new StringBuffer();

                // Digits are consumed greedily, so "%12" means variable 12, not variable 1
                // followed by "2"; i is advanced past each digit.
                for (int j = i + 1; j < val.length(); j++)
                {
                    char varc = val.charAt(j);
                    if (Character.isDigit(varc))
                    {
                        varStr.append(varc);
                        i++;
                    }
                    else
                    {
                        break;
                    }
                }
                // A "%" with no digits after it yields an empty string here and throws
                // NumberFormatException.
                int varId = Integer.parseInt(varStr.toString());
                // Any "%N" reference with no variables supplied fails the same way as an
                // out-of-range variable index.
                if (variables == null)
                {
                    throw new ArrayIndexOutOfBoundsException();
                }

                res.append(variables[varId]);
            }
            else
            {
                res.append(c);
            }
        }
        return res.toString();
    }

    public String get(int index)
    {
        return get(index, (Object[]) null);
    }
    
    // Boxes the ints so they go through the same expansion as Object variables; a null array stays
    // null.
    public String get(int index, int[] vars){
        return get(index, vars != null ? convert(vars) : null);
    }

    private Object[] convert(int[] intArray) {
    	Object[] objectArray = new Object[intArray.length];
    	for(int i = 0;i<intArray.length;++i){
    		objectArray[i] = new Integer(intArray[i]);
    	}
		return objectArray;
	}

	// Lazily creates one shared instance; there is no synchronization, so concurrent first calls
	// may each load the resource.
	public static Strings getStrings()
    {
        if (instance == null)
        {
            instance = createNewStrings();
        }
        return instance;
    }

    private static Strings createNewStrings() {

        // With no name set, the default is "/zc-en-US.txt"; the underscore replacement leaves that
        // name unchanged.
        String name = resourceName;
        if (name == null)
        {
            name = localeToResource(DEFAULT_LOCALE_NAME);
            name = name.replace('_', '-');
        }
        
        Strings strings = null;

        try {
            strings = Strings.createFromResource(name);
        } catch (IOException e) {
            // A missing or unreadable resource surfaces as an unchecked exception with no message
            // or cause.
            throw new RuntimeException();
        }
        return strings;
    }

    public static void setResourceName(String name)
    {
        resourceName = name;
    }

    public static String getResourceName()
    {
        return resourceName;
    }

    public static void setResourceEncoding(String encoding)
    {
        resourceEncoding = encoding;
    }

    public static String getResourceEncoding()
    {
        return resourceEncoding;
    }

    private static Strings createFromResource(String name) throws IOException
    {
        return createFromString(readResourceFully(name, resourceEncoding));
    }

    private static Strings createFromString(String str)
    {
        String[] lines = parseStrings(str, 0, 0);
        return new Strings(lines);
    }

    // Recursive parse, one call per line: the array is sized at the end of input from the count of
    // non-empty lines seen, and each frame fills its own slot while unwinding. For "a\n\nb" the
    // count is 2, giving {"a", "b"}. Very long files deepen the stack by one frame per line.
    private static final String[] parseStrings(String str, int idx,
            int currentIdx)
    {
        if (idx >= str.length())
        {
            return new String[currentIdx];
        }
        int start = idx;
        char c = 0;
        char last = 0;
        int n = 0;
        while (idx < str.length())
        {
            c = str.charAt(idx);
            if (c == LINE_FEED_CHAR)
            {
                break;
            }
            n++;
            idx++;
            last = c;
        }

        // Drops a trailing CR so CRLF files give the same strings as LF files; a line of only "\r"
        // then counts as empty.
        if (last == CARRIAGE_RETURN_CHAR)
        {
            n--;
        }

        if (n > 0)
        {
            currentIdx++;
        }

        String[] res = Strings.parseStrings(str, idx + 1, currentIdx);

        if (n > 0)
        {
            // Pre-decrement turns the 1-based count back into this line's 0-based slot.
            res[--currentIdx] = str.substring(start, start + n)
                    .intern();
        }
        return res;
    }

    private static String readResourceFully(String name, String encoding) throws IOException
    {
        InputStream is = Strings.class.getResourceAsStream(name);
        if (is == null)
        {
            throw (new IOException());
        }
        String res = readInputStreamFully(is, encoding);
        try
        {
            is.close();
        }
        catch (IOException ie)
        {
            // ignore
        }
        return res;
    }

    private static String readInputStreamFully(InputStream is, String encoding)
            throws IOException
    {
        byte[] buf = new byte[INITIAL_BYTE_BUFFER_SIZE];
        int i = 0;
        // Reading stops at end of stream (-1); zero bytes are kept, as multi-byte encodings use them.
        for (int ch; (ch = is.read()) >= 0;)
        {
            // Grows by a fixed 512 bytes each time rather than doubling, copying the whole buffer
            // on every growth.
            if (i >= buf.length)
            {
                byte[] tmp = new byte[buf.length + BUFFER_CAPACITY_INCREMENT];
                System.arraycopy(buf, 0, tmp, 0, buf.length);
                buf = tmp;
            }
            buf[i++] = (byte) ch;
        }
        is.close();
        if (encoding == null)
        {
            // With no encoding set, the platform default charset decodes the bytes.
            return new String(buf, 0, i);
        }
        else
        {
            return new String(buf, 0, i, encoding);
        }
    }
    
    
    /**
     * Returns a string with the format:  "/zc-" + locId + ".txt" <br>
     * 
     * Examples:
     * "/zc-en.txt"
     * "/zc-en-US.txt"
     * "/zc-fr.txt"
     * "/zc-fr-CA.txt"  
     * 
     *    
     * @param String locId ISO 639 Language code with an ISO 3166 country code appended
     * as specified in the 
     * java.util.Locale.getLanguage() and java.util.Locale.getCountry() documentation.<p>
     * 
     * @return The locale resource string
     */
    private static String localeToResource(String locId) {
		return ( LOCALE_RESOURCE_FILE_PREFIX + locId + LOCALE_RESOURCE_FILE_EXTENSION );
	}
    
    /**
     * 
     * Checks whether a resource is available for the given
     * locale identifier.
     * 
     * @param locId
     * @return true if the resource exists
     */
    public boolean isLocaleAvailable(String locId){
    	String resourceName = localeToResource(locId);
    	// Only probes for existence; the stream opened here is closed again.
    	InputStream strm = Strings.class.getResourceAsStream(resourceName);
    	if(strm == null){
    		return false;
    	}
    	else{
    		try{
    			strm.close();
    		}
    		catch(IOException ie){
    			// ignore
    		}
    		return true;
    	}
    }
    
    /**
     * 
     * This method sets the Strings instance to deliver
     * strings in the requested language.<p>
     * 
     * Localized String files are named using the following 
     * format: "/zc-" + locId + ".txt" <p>
     * Examples:
     * "/zc-en.txt" - for English strings<br>
     * "/zc-en-US.txt" - for English strings in the US locale<br>
     * "/zc-fr.txt" - for French strings<br>
     * "/zc-fr-CA.txt" - for French strings in Canada Locale<p> 
     *    
     * @param String locId ISO 639 Language code with an ISO 3166 country code appended
     * as specified in the java.util.Locale documentation.<p>
     * 
     */
    public void setLocale(String locId) throws IllegalArgumentException{
    	// Checks availability first so an unknown locale leaves the current name and strings
    	// unchanged.
    	if(isLocaleAvailable(locId)){
    		String resourceName = localeToResource(locId);
    		setResourceName(resourceName);
    		reload();
    	}
    	else{
    		throw (new IllegalArgumentException());    		
    	}
    }
    
    
    /**
     * 
     * This method returns the locale ID of the currently
     * loaded Strings locale table.  
     * 
     * @return the locale ID
     */
    public String getLocale(){
    	String resourceName = getResourceName();
        if (resourceName == null){
        	
        	return DEFAULT_LOCALE_NAME;
        }
        else{
        	
        	int nBegin = LOCALE_RESOURCE_FILE_PREFIX.length();
        	int nEnd = LOCALE_RESOURCE_FILE_EXTENSION.length();
        	
        	// Strips the "/zc-" prefix and ".txt" suffix, assuming the name was built by
        	// localeToResource; "/zc-fr-CA.txt" gives "fr-CA". A name set otherwise may yield a
        	// wrong substring or throw.
        	String locId = resourceName.substring(nBegin, resourceName.length()-nEnd);
        	return locId;
        }
    }

}
