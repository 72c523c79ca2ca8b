/*
 * Assistant page at index 5, showing intro title and text 5.
 */
package com.galveto.visualqiblah;

public class IntroSlide5 extends IntroPage {
    public IntroSlide5() {
        super(5, R.string.intro_title_5, R.string.intro_text_5);
    }
}
