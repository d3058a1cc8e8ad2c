/*
 * Lists the app's analytics events, each holding the string that FirebaseEvents.trackEvent logs to
 * Firebase as the event name.
 */
package com.prilenex.worldtv.tracking

enum class TrackEvent(val key: String) {

    /**
     * Editing a key string changes the logged event name, so counts before and after the change
     * fall under different events.
     */
    TermsAndConditionsAccepted("terms_and_conditions_accepted"),
    TermsAndConditionsDeclined("terms_and_conditions_declined"),

    SearchChannelsClicked("search_channels_clicked"),
    AddStreamUrlClicked("add_stream_url_clicked"),

    DialogAddMoreChannelsOpened("dialog_add_more_channels_opened"),
    DialogAddMoreChannelsYesClicked("dialog_add_more_channels_yes_clicked"),
    DialogAddMoreChannelsNoClicked("dialog_add_more_channels_no_clicked"),

    DialogScanChannelsOpened("dialog_scan_channels_opened"),
    DialogScanChannelsSaveClicked("dialog_scan_channels_save_clicked"),
    DialogScanChannelsCancelClicked("dialog_scan_channels_cancel_clicked"),
    DialogScanChannelsNothingFound("dialog_scan_channels_nothing_found")
}
