/*
 * Assistant page at index 9, showing intro title and text 9.
 */
package com.galveto.visualqiblah;

public class IntroSlide9 extends IntroPage {
    public IntroSlide9() {
        super(9, R.string.intro_title_9, R.string.intro_text_9);
    }
}
