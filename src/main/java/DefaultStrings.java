/**
 * Strings loader in English
 */
final class DefaultStrings extends Strings {
    /**
     * Fills only the listed indices of the shared table with English text, and every other slot
     * keeps what it held. getString turns a null slot into the fallback text. The highest index
     * written is 248, so the table needs at least 249 entries, as the 344 allocated in Strings
     * provide. The rest of the program reads these strings by index, so the indices must not move.
     */
    public static void loadDefaults() {
	strings[6] = new LocalString("Saved Pages..");
	strings[18] = new LocalString("Exit");
	strings[19] = new LocalString("Menu");
	strings[20] = new LocalString("Cancel");
	strings[26] = new LocalString("Back");
	strings[27] = new LocalString("Stop");
	strings[29] = new LocalString("Close");
	strings[30] = new LocalString("Favorites");
	strings[44] = new LocalString("Select");
	strings[45] = new LocalString("Delete");
	strings[46] = new LocalString("Delete All");
	strings[47] = new LocalString("OK");
	strings[50] = new LocalString("Save");
	strings[51] = new LocalString("Error");
	strings[52] = new LocalString("Internet not available. Check network services.");
	strings[53] = new LocalString("Network access is disabled. Check security settings.");
	strings[54] = new LocalString("BOLT is not connected. Select Ok to establish your BOLT session.");
	strings[55] = new LocalString("Sorry, due to connectivity problems, the last command could not be completed. ");
	strings[57] = new LocalString("BOLT");
	strings[58] = new LocalString("Enter URL");
	strings[61] = new LocalString("Edit ");
	strings[77] = new LocalString("Clear All");
	strings[78] = new LocalString("History");
	strings[93] = new LocalString("Clear");
	// Entries 98 and 99 have the form of HTTP user-agent strings, not visible labels.
	strings[98] = new LocalString("Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.5) Gecko/20060719");
	strings[99] = new LocalString("Nokia3250/2.0(3.21) SymbianOS/9.1 Series60/3.0 Profile/MIDP-2.0 Configuration/CLDC-1.1");
	strings[104] = new LocalString("Feeds");
	strings[109] = new LocalString("Search");
	strings[110] = new LocalString("Tell a Friend");
	strings[119] = new LocalString("Add Info");
	strings[120] = new LocalString("Send");
	strings[128] = new LocalString("Find in Page");
	strings[137] = new LocalString("Yes");
	strings[138] = new LocalString("No");
	// Index 206 is written before 141, but the order does not matter because each assignment fills
	// its own slot.
	strings[206] = new LocalString("Loading");
	strings[141] = new LocalString("Loading...");
	strings[149] = new LocalString("Accept");

	// Index 39 holds an empty string, so getString returns this object rather than the fallback
	// text.
	strings[39] = new LocalString("");
	
	// Time prefixes
	strings[183] = new LocalString("Today");
	strings[184] = new LocalString("Older");
	
	// Time settings
	strings[245] = new LocalString("Clock Format");
	strings[246] = new LocalString("Hide clock");
	strings[247] = new LocalString("12H");
	strings[248] = new LocalString("24H");
    }
}
