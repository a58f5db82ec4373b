// Stand-in for the Nokia UI API's DirectUtils, which the emulator does not have: only the image
// decoding the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }
}
