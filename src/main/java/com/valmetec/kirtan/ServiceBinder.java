/*
 * Hands back the service that created it, so a client bound in the same process can cast it and
 * call the service directly.
 */
package com.valmetec.kirtan;

import android.app.Service;
import android.os.Binder;

/**
 * Binder that hands the bound service instance to clients in the same process.
 */
public class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(final Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
