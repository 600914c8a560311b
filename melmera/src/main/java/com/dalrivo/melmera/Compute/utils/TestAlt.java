package com.dalrivo.melmera.Compute.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Questions :
 * 1- Multi valued attributes - How to know how to handle a given attribute
 * 2- How to return a interface (when dealing with collections)
 * 3- What if we let methods, getXX, return a stream instead of a collection or array. - Would let the caller decide if it wants to use a collection or a stream and let the caller change it later without changing the method signature
 * 4- How to handle new attributes
 * 5- How to only return attributes asked for in a query without initializing attributes we don't need
 * 6- Split methods related to persistence into separate objects - embrace composition over inheritance
 * 7- How to reduce boilerplate code (getter and setter) - Have a SQL generator that creates code for objects?
 *
 *
 */
public class TestAlt {

    /**
     * Every known attribute comes back as a Collection, single values included, so callers can
     * iterate without type checks; unknown names return null.
     */
    public Collection getValue(String propName) {
        if ("attr1".equals(propName))
            return getAttribute1();

        if ("attr2".equals(propName)) {
            // The single value is wrapped in a one-element set so it iterates the same way as
            // "attr1".
            Set s = new HashSet<>();
            s.add(getAttribute2());
            return s;
        }
        return null;
    }

    public List<String> getAttribute1() {
        return Arrays.asList("Hello", "World");
    }

    public String getAttribute2() {
        return "Goodbye";
    }


    public static void main(String[] args) {
        final TestAlt test = new TestAlt();
        // Only names getValue knows are passed here, since forEach on its null result would throw.
        Stream.of("attr1", "attr2").forEach(p ->
                test.getValue(p).forEach(v -> System.out.println(v))
        );
    }
}
