package com.dorrolia.df.cybertriage.ui.views.home;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The names the "New Incident" page refuses before it asks the incident manager.
 */
class NewIncidentTest {

    @Test
    void blankNamesAndCharactersOutsideTheAllowedSetAreRefused() {
        assertNotNull(NewIncident.validateIncidentName(""));
        assertNotNull(NewIncident.validateIncidentName("case/1"));
        assertNull(NewIncident.validateIncidentName("Case_1 (a)"));
    }
}
