/*
 * Assistant page at index 6, showing intro title and text 6.
 */
package com.galveto.visualqiblah;

public class IntroSlide6 extends IntroPage {
    public IntroSlide6() {
        super(6, R.string.intro_title_6, R.string.intro_text_6);
    }
}
