/*
 * An instrumentation test case whose two methods each compare a constant with an equal constant,
 * so both always pass.
 */
package com.ralsarex.mobile72.js.test;

import android.test.InstrumentationTestCase;

public class ExampleTest extends InstrumentationTestCase {
    public void test() throws Exception {
        final int expected = 1;
        final int reality = 1;
        assertEquals(expected, reality);
    }
    public void test3() throws Exception {
        final int expected = 3;
        final int reality = 3;
        assertEquals(expected, reality);
    }

}
