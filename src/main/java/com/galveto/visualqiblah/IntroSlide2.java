/*
 * Assistant page at index 2, showing intro title and text 2.
 */
package com.galveto.visualqiblah;

public class IntroSlide2 extends IntroPage {
    public IntroSlide2() {
        super(2, R.string.intro_title_2, R.string.intro_text_2);
    }
}
