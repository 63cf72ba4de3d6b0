/*
 * Holds the configuration shared across the app, in two scopes. The static fields (serverUrl, the
 * login state and chatId) are shared by every screen and can be written at run time; AppRequest
 * reads loginToken for each request it sends. Each screen creates its own instance and reads
 * endpoint URLs from it. Those URLs are plain strings built from serverUrl when the instance is
 * constructed, so a later change to serverUrl only affects instances created after it. Callers
 * append their query strings to these URLs, for example "?status=active" on getAppointments.
 */
package com.valvavio.patientfacingapp;

/**
 * URLs of every backend call and the keys and values the whole app shares. Every URL is built on
 * serverUrl, which points at the backend: the system property "serverUrl", or this machine.
 */
public class AppConfigClass {

    /**
     * Resolved once, when the class is first loaded; each new instance then builds its api prefix
     * from the value held at that moment.
     */
    public static String serverUrl = System.getProperty("serverUrl", "http://localhost:8080");

    // Login state, set from the stored patient row or by login and logout.
    public static String loginToken;
    /**
     * Stays 0 until login sets it; requests built before then send 0, for example as patientId in
     * the task list URL.
     */
    public static int patientId = 0;
    public static int doctorId = 0;
    // The chat a record is linked to when it is created from ChatViewActivity.
    public static String chatId = "";

    public String appSharedPref = "PatientAppPref";
    /**
     * Read per instance, and AppRequest builds a fresh instance for each call, so the App-Origin
     * header carries the value current at send time.
     */
    public String appOrigin = System.getProperty("appOrigin", "1");   // This app's interface id, sent as App-Origin.

    // Preference key names.
    public String playerId = "playerId";
    public String docId = "docId";
    public String docName = "docName";
    public String isDocList = "isDocList";
    public String isSpecList = "isSpecList";

    // Home rows the backend's menu can list, matched by name.
    public String menuItemJSON = "{\"dashlist\":["
            + "{\"name\":\"Appointments\",\"icon\":\"ic_appointment\",\"actionButtonName\":\"Book\",\"actionIcon\":\"ic_add\",\"activityName\":\"AppointmentActivity\"},"
            + "{\"name\":\"Consult\",\"icon\":\"ic_chat\",\"actionButtonName\":\"Subscribe\",\"actionIcon\":\"ic_add\",\"activityName\":\"AppointmentActivity\"},"
            + "{\"name\":\"Records\",\"icon\":\"ic_records\",\"actionButtonName\":\"Add\",\"actionIcon\":\"ic_add\",\"activityName\":\"RecordsActivity\"},"
            + "{\"name\":\"Actions\",\"icon\":\"ic_tick\",\"actionButtonName\":\"Add\",\"actionIcon\":\"ic_add\",\"activityName\":\"ActionListActivity\"},"
            + "{\"name\":\"Orders\",\"icon\":\"ic_medicine\",\"actionButtonName\":\"Order\",\"actionIcon\":\"ic_add\",\"activityName\":\"MedicineOrderActivity\"},"
            + "{\"name\":\"Library\",\"icon\":\"ic_library\",\"actionButtonName\":\"\",\"actionIcon\":\"ic_library\",\"activityName\":\"MainActivity\"}]}";

    // An icon for each record category name.
    public String recordCategoryJSON = "{\"recordcatlist\":["
            + "{\"name\":\"Investigations\",\"icon\":\"ic_records\"},"
            + "{\"name\":\"Immunizations\",\"icon\":\"ic_medicine\"},"
            + "{\"name\":\"Problems\",\"icon\":\"ic_hospital\"},"
            + "{\"name\":\"Procedures\",\"icon\":\"ic_hospital\"},"
            + "{\"name\":\"Allergies\",\"icon\":\"ic_dialog_alert\"},"
            + "{\"name\":\"Task\",\"icon\":\"ic_tick\"},"
            + "{\"name\":\"Medicine Prescription\",\"icon\":\"ic_medicine\"}]}";

    /**
     * Must stay above the URL fields, because Java runs instance initializers in text order and
     * does not allow a simple-name forward reference; with serverUrl S, getMenuData becomes S +
     * "/api/getMenuData".
     */
    private String api = serverUrl + "/api/";

    /**
     * Every endpoint is the api prefix plus a segment with no trailing slash, so callers can
     * append "?name=value" pairs directly.
     */
    public String getInterfaceData = api + "getInterfaceData";
    public String getMenuData = api + "getMenuData";
    public String checkNewAppVersion = api + "checkNewAppVersion";
    public String insertNotiPlayerId = api + "insertNotiPlayerId";
    public String checkDoc = api + "checkDoc";
    public String imageSlider = api + "imageSlider";
    public String getDocDetail = api + "getDocDetail";
    public String getDocList = api + "getDocList";
    /**
     * AppointmentActivity appends "?doctor_id=&id=<schedule id>&from=<time>" to this URL.
     */
    public String getFreeSlots = api + "getFreeSlots";
    public String getRules = api + "getRules";
    public String loginUrl = api + "loginUrl";
    public String signUpCheckUser = api + "signUpCheckUser";
    public String signUpOTP = api + "signUpOTP";
    public String signUp = api + "signUp";
    public String forgotPassOTP = api + "forgotPassOTP";
    public String forgotPassUpdate = api + "forgotPassUpdate";
    public String getPatientDetail = api + "getPatientDetail";
    public String updatePatientDetials = api + "updatePatientDetials";
    public String changePassword = api + "changePassword";
    public String logout = api + "logout";
    public String getPolicy = api + "getPolicy";
    public String getRecordOverview = api + "getRecordOverview";
    public String getSharedRecordOverview = api + "getSharedRecordOverview";
    public String getSharedDocRecordList = api + "getSharedDocRecordList";
    /**
     * The list here is searched by name to find the Task category id.
     */
    public String getRecordCategoryTypes = api + "getRecordCategoryTypes";
    /**
     * With catid, patientId, the visibility and pref names and paging, this returns one category's
     * records plus the patient_view_pref that says which fields to show.
     */
    public String getSingleRecordData = api + "getSingleRecordData";
    public String getConsultantData = api + "getConsultantData";
    public String getAttachment = api + "getAttachment";
    public String deleteRecordCategory = api + "deleteRecordCategory";
    public String deleteRecord = api + "deleteRecord";
    public String shareRecordCategory = api + "shareRecordCategory";
    public String shareRecord = api + "shareRecord";
    public String getRecordFormStructure = api + "getRecordFormStructure";
    public String uploadRecordImage = api + "uploadRecordImage";
    public String addNewRecord = api + "addNewRecord";
    public String saveChatRecords = api + "saveChatRecords";
    public String getMedOrderList = api + "getMedOrderList";
    public String getSavedAddress = api + "getSavedAddress";
    public String getCities = api + "getCities";
    public String getPinCode = api + "getPinCode";
    public String addUserAddress = api + "addUserAddress";
    public String placeMedOrder = api + "placeMedOrder";
    public String getAiResponse = api + "getAiResponse";
    public String getChatMessages = api + "getChatMessages";
    public String sendChatMessage = api + "sendChatMessage";
    public String bookAppointment = api + "bookAppointment";
    /**
     * Queried twice in a row, first with status=active and then with status=past.
     */
    public String getAppointments = api + "getAppointments";
    public String rescheduleAppointment = api + "rescheduleAppointment";
    public String cancelAppointment = api + "cancelAppointment";
    public String cancelMedOrder = api + "cancelMedOrder";
    public String getMedOrderDetail = api + "getMedOrderDetail";
    public String getLibraryList = api + "getLibraryList";
    public String getLibraryArticle = api + "getLibraryArticle";
}
