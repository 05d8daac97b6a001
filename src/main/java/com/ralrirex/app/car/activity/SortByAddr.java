/*
 * Orders DeviceBean objects by their address string in natural String order; passing any other
 * object type throws ClassCastException.
 */
package com.ralrirex.app.car.activity;

import com.ralrirex.app.car.DeviceBean;

import java.util.Comparator;

class SortByAddr implements Comparator<Object> {    
    @Override    
    public int compare(Object o1, Object o2) {
        DeviceBean s1 = (DeviceBean) o1;
        DeviceBean s2 = (DeviceBean) o2;    

        return s1.getBtAddrStr().compareTo(s2.getBtAddrStr());
    }    
}
