/*
 * Reuses InstallCompleteService's package-name params and changes only the endpoint the report
 * goes to.
 */
package com.example.bdm_1.touchitappstore.services;

/**
 * Tells the backend that this user removed the package in the intent.
 */
public class UnInstallCompleteService extends InstallCompleteService {

    @Override
    protected String getEndpoint() {
        return "Uninstallapp.php";
    }
}
