/*
 * Serves as the value holder for two tables, and which fields are set depends on the constructor
 * used. The seven-argument form fills the service fields for the service table, and the
 * two-argument form fills appOrigin and menuItem for the menu table. Fields the chosen constructor
 * does not set stay null. AppDatabaseManager reads these getters when it inserts and calls the
 * constructors when it reads rows back.
 */
package com.valvavio.patientfacingapp;

/**
 * A doctor's service cached in the local database, or a cached home menu row.
 */
public class AppDocServiceManager {

    private String productId;
    private String serviceId;
    private String internalSaasId;
    private String serviceName;
    private String serviceAddress;
    private String servicePrice;
    private String doctorId;
    private String appOrigin;
    private String menuItem;

    public AppDocServiceManager(String productId, String serviceId, String internalSaasId, String serviceName,
                                String serviceAddress, String servicePrice, String doctorId) {
        this.productId = productId;
        this.serviceId = serviceId;
        this.internalSaasId = internalSaasId;
        this.serviceName = serviceName;
        this.serviceAddress = serviceAddress;
        this.servicePrice = servicePrice;
        this.doctorId = doctorId;
    }

    /**
     * A menu row: every service getter on this object returns null.
     */
    public AppDocServiceManager(String appOrigin, String menuItem) {
        this.appOrigin = appOrigin;
        this.menuItem = menuItem;
    }

    public String getProductId() { return productId; }
    public String getServiceId() { return serviceId; }
    public String getInternalSaasId() { return internalSaasId; }
    public String getServiceName() { return serviceName; }
    public String getServiceAddress() { return serviceAddress; }
    public String getServicePrice() { return servicePrice; }
    public String getDoctorId() { return doctorId; }
    public String getAppOrigin() { return appOrigin; }
    public String getMenuItem() { return menuItem; }
}
