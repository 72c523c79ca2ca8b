/*
 * Assistant page at index 8, showing intro title and text 8.
 */
package com.galveto.visualqiblah;

public class IntroSlide8 extends IntroPage {
    public IntroSlide8() {
        super(8, R.string.intro_title_8, R.string.intro_text_8);
    }
}
