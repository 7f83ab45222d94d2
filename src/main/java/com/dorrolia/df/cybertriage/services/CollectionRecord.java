/*
 * Pairs a collection id with its job state for stuck-session cleanup.
 */
package com.dorrolia.df.cybertriage.services;

import com.dorrolia.df.cybertriage.core.datamodel.SessionState;

record CollectionRecord (Long collectionId, SessionState sessionState) {

}
