/*
 * Supplies localized strings for the options dialog: each static method looks up its same-named
 * key in this package's NbBundle, and nothing can instantiate the class.
 */
package com.dorrolia.df.cybertriage.options;

import org.openide.util.NbBundle;

class Bundle {
    static String AdvancedOption_DisplayName_CyberTriageGlobalSettings() {
        return NbBundle.getMessage(Bundle.class, "AdvancedOption_DisplayName_CyberTriageGlobalSettings");
    }
    static String AdvancedOption_Keywords_CyberTriageGlobalSettings() {
        return NbBundle.getMessage(Bundle.class, "AdvancedOption_Keywords_CyberTriageGlobalSettings");
    }
    private Bundle() {
    }
}
