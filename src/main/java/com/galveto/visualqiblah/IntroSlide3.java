/*
 * Assistant page at index 3, showing intro title and text 3.
 */
package com.galveto.visualqiblah;

public class IntroSlide3 extends IntroPage {
    public IntroSlide3() {
        super(3, R.string.intro_title_3, R.string.intro_text_3);
    }
}
