/*
 * Assistant page at index 7, showing intro title and text 7.
 */
package com.galveto.visualqiblah;

public class IntroSlide7 extends IntroPage {
    public IntroSlide7() {
        super(7, R.string.intro_title_7, R.string.intro_text_7);
    }
}
