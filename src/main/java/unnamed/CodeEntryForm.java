/*
 * Shows a one-field form for a code of up to eight characters and turns the text into a number.
 * The Back and Go commands go to the listener passed in, and parseCode reads the field each time
 * it is called.
 */
package unnamed;

import WelnoLor.CC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class CodeEntryForm extends Form {
    private TextField codeField;

    public CodeEntryForm(CC cc, CommandListener cl) {
        super("Enter Code");
        super.setCommandListener(cl);
        // The eight-character limit keeps any accepted hex string at or below 0xFFFFFFFF, so
        // parseLong cannot overflow a long.
        this.codeField = new TextField("Code", "", 8, TextField.ANY);
        super.append(this.codeField);
        super.addCommand(new Command("Back", Command.BACK, 1));
        super.addCommand(new Command("Go", Command.OK, 1));
    }

    public final long parseCode() {
        String codeStr = this.codeField.getString().trim().toLowerCase();
        if(!codeStr.equals("")) {
            for(int charCounter = 0; charCounter < codeStr.length(); ++charCounter) {
                final char aChar;
                // isDigit also accepts non-ASCII digits, so the range check rejects those, and any
                // other character must be a-f after lowercasing; for example "1A" gives 26, "1g"
                // gives -1, and empty text gives 0.
                if(Character.isDigit(aChar = codeStr.charAt(charCounter))) {
                    if(aChar >= '0' && aChar <= '9') {
                        continue;
                    }
                    return -1L;
                } else {
                    if(aChar >= 'a' && aChar <= 'f') {
                        continue;
                    }
                    return -1L;
                }
            }
            return Long.parseLong(codeStr, 16);
        }
        return 0L;
    }
}
