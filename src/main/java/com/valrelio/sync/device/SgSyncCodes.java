package com.valrelio.sync.device;

import com.valrelio.sync.synchronize.Errors;

/**
 * Interface with all the steps codes
 */
public interface SgSyncCodes extends Errors {
    //Core
    int SYSTEM_LAUNCHER_CRASH = 600;
    /**
     * Implementers see these constants together with those of Errors.
     */
    int SYSTEM_GOLF_CRASH     = 601;

    // Tablet UI Related
    public static final int
            INITIALIZING = 10000,   /*   | (Plug in Device)
                                        |        Severe error such as BT
                                        |        service not able to be
                                        v        started, or bad.sg corrupt
                                        |          (Launch Sync)
                                        |
                                        |        General progress
                                        v        indicator.................................  */
            SYNC_CONNECTED = 10049, /* | Connected: Connection with
                                        | device established */
            SYNC_START = 10050,     /* | Start: Sync has started with
                                        | device */
            SYNC_MEMBERSHIP = 10051,/* | Post membership info to device
                                        | from USB/network path** */
            SYNC_ROUNDS = 10052,    /* | Creating and queuing rounds to
                                        | be sent* */
            SYNC_FAVORITES = 10053, /* | Sending course Preferences to
                                        | device*                      */
            SYNC_DYNAMICDATA = 10054, /* | Update device with latest
        version of dynamic data : green hole locations, pin locations etc */
            SYNC_DONE = 10055,      /* | Complete: Sync successfully
                                        | completed                           */
            SYNC_FAIL = 10056,      /* | Fail: Sync has encountered an
                                        | error that needs attention   */
            SYNC_STEPFAIL = 10057,

    SYNC_STEPDONE = 10021,               /* | Signals that a step has had no direct tablet interaction and has completed
                                        | successfully                               */

    SYNC_SKYPINS_WRONG_LOCAL_DATA = 10125,

    SYNC_STEPDONE_ZERO_COURSES = 10022,  /* | Signals that a step has had no direct tablet interaction and has completed
                                        | successfully                               */

    SYNC_ROUNDS_COMPLETE = 10059,    /*    Hook to disable Send field if successful
                                        */

    SYNC_PREFERENCES_COMPLETE = 10060,    /*    Hook to disable Reboot field if
                                        successful */

    SYNC_USERCOURSES_COMPLETE = 10061,    /*    Hook to disable User Courses
                                        field if successful */

    SYNC_LOGS_COMPLETE = 10062,    /*    Hook to disable Send Logs field if
                                        successful */

    SYNC_USER_COURSES = 10065,    /*    Hook to enable User Courses field
                                        after device connection */

    SYNC_PREFERENCES = 10064,    /*    Hook to enable Set Preferences
                                        field after device connection */

    SYNC_LOGS = 10067,    /*    Hook to enable Send Logs field after
                                        device connection */

    SYNC_PRELOADS = 10068,

    SYNC_PHOTOS = 10091,            /* | Synchronize: tablet is busy with synchronization
                                        |              process                */

    SYNC_PHOTOS_COMPLETE = 10092,   /* | Complete: final state when Photos are updated.
									    | The label reserved for the moment when photos are
                                        | uploaded to the cloud. */

    SYNC_APPLICATION = 10094,       /* | Synchronize: application update process  */

    SYNC_OS = 10096,               /* | Synchronize: OS update process */
    SYNC_USB_READY = 10100, /* | State displayed right before
                                                USB options are shown */
    SYNC_USB_INITIALIZING = 10101, /* | While looking up for a node
                                                on a device (user plugs in
        										USB and selects sync) */
    SYNC_CLEARING_ROUND = 10102,  /* | When Clear Save is sent from
        										UI */
    SYNC_EXITING = 10107,    /* | While we are interrupting a
                                                sync*/
    SYNC_STOPPED = 10108, //Interrup requested
    SYNC_REQUESTED = 10109,
    SYNC_REQUESTED_REPEAT = 10110,
    SYNC_SINGLE_COURSE = 10111,
    SYNC_SINGLE_COURSE_DYNAMICDATA = 10112,
    SYNC_CHECKING_UPDATES = 10113,  /* checking if we need to do a secondary update */
    SYNC_GETTING_UPDATE = 10116,  /* getting secondary update*/
    SYNC_UPDATE_CANCELED = 10115,  /* update was skipped*/
    SYNC_STARTING_UPDATE = 10118,  /* the update step is initiated*/

    SYNC_WRONG_MODE = 10120, //When device requests us to sync in a different mode
    //Preloads
    PRELOADS_NO_UPDATE_AVAILABLE = 11000,   // |When no update is available.
    PRELOADS_VALIDATION_ISSUE = 11004,      // |When FileProcessor can't
    //                                        |validate the file as correct.
    PRELOADS_DOWNLOAD_ISSUE = 11003,       // |When ClientComm can't download
    //                                        |the preload file for some reason
	PRELOADS_NO_PREFERRED = 11001,      // |When FoW tries to preserve the
										// |preferred courses on device, but there
	//                                        |are None, abort with an error
	PRELOADS_2_MANY_PREFERRED = 11002,      // |When FoW tries to preserve the
    //                                        |preferred courses on device, but there
    //                                        |are too many, abort with an error
    PRELOADS_MMS_CALLS_ISSUE = 11005,       // |When user on MMS calls are in
    //                                        |progress
    PRELOADS_CANNOT_REWRITE_FILE = 11006,   // |When FileProcessor can't rewrite
    //                                        |the file as correct (file on
    //                                        |device is broken)
    PRELOADS_OTHER = 11099;                  //|Other fow failures, no detail report
}
