package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;

/**
 * Announces that an ingest failed. It carries no details; those are in the session's error
 * records.
 */
public class IngestErrorEvent extends ServiceAnnouncementBase {
}
