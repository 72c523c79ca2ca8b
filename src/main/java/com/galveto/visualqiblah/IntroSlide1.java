/*
 * Assistant page at index 1, showing intro title and text 1.
 */
package com.galveto.visualqiblah;

public class IntroSlide1 extends IntroPage {
    public IntroSlide1() {
        super(1, R.string.intro_title_1, R.string.intro_text_1);
    }
}
