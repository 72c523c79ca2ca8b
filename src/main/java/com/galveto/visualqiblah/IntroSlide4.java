/*
 * Assistant page at index 4, showing intro title and text 4.
 */
package com.galveto.visualqiblah;

public class IntroSlide4 extends IntroPage {
    public IntroSlide4() {
        super(4, R.string.intro_title_4, R.string.intro_text_4);
    }
}
