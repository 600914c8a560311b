package com.dalrivo.melmera.GUI;

import com.dalrivo.swing.clComboBox;
import com.dalrivo.melmera.Compute.dataComparator.SearchCriteria;

import java.util.Arrays;

public class clDataComparatorComboBox extends clComboBox{

    /**
     * Builds a ComboBox containing all the Items propose in items
     * @param items the criteria to show
     * @throws IllegalArgumentException If items contains null elements 
     */
    public clDataComparatorComboBox(SearchCriteria[] items) throws IllegalArgumentException {
        super(items);
        
        // Measures only the visible text: tags are removed and each entity counts as one
        // character, so "<b>a&amp;b</b>" measures 3.
        int max = Arrays.stream(items)
                .filter(i -> (i.toString() != null))
                .map(i -> i.toString())
                .map(s -> s.replaceAll("\\<[^>]*>", ""))// strip HTML tags
                .map(s -> s.replaceAll("&.*?;", "x"))// strip HTML endity
                .map(String::length)
                .max(Integer::compare)
                .orElse(0);
              
              // A prototype of max characters sets the box width without measuring each item; with
              // no items it is empty.
              setPrototypeDisplayValue(new String(new char[max]));
    }
    
    protected clDataComparatorComboBox() {
    }

}
