package com.tallarix.common.connection.rice;

import com.tallarix.common.connection.slp.NetworkInterfaceInfo;
import com.tallarix.common.connection.slp.SlpConnectionFinder;
import com.tallarix.rice.fileaccess.stores.PreferenceStoreLocatorFactory;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;

import org.eclipse.jface.preference.IPreferenceStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is an observable object notifying registered objects, when the auto detection
 * preference of this container have changed.
 */
@SuppressWarnings("deprecation")
public class SlpPreferenceStoreHandler extends Observable {
    private static Logger cat = LoggerFactory.getLogger(SlpPreferenceStoreHandler.class);

    private static SlpPreferenceStoreHandler singleton = null;

    private static final String SLP_NETWORK_INTERFACE_SET_PREF = "SLPNetworkInterfaceSet";
    private static final String SLP_NETWORK_INTERFACES_PREF = "SLPNetworkInterfaces";

    private static final String SLP_DEFAULT_AUTO_DETECT_SET = "SlpDefaultAutoDetectSet";
    private static final String SLP_AUTO_DETECT_SET = "SlpAutoDetectSet";

    /**
     * This is the literal three-character text "[,]", not a regex. Reading wraps it in \Q..\E.
     */
    private static final String NETWORK_INTERFACE_SEPARATOR = "[,]";

    /**
     * Lazy creation with no synchronization. The first call is expected from bundle start.
     */
    public static SlpPreferenceStoreHandler getInstance() {
        if (singleton == null) {
            singleton = new SlpPreferenceStoreHandler();
        }
        return singleton;
    }

    private SlpPreferenceStoreHandler() {
        super();
        userPrefStore = PreferenceStoreLocatorFactory.getLocator().getUserPreferenceStore();
        // Until NICs are chosen, the flag defaults to false, which means all NICs are used.
        userPrefStore.setDefault(SLP_NETWORK_INTERFACE_SET_PREF, false);
    }

    private IPreferenceStore userPrefStore = null;

    /**
     * initAutoDetection sets the auto detection value and its default to the given value and notifies all
     * observers that the user preferences have changed.
     * 
     * @param initAutoDetectDefault
     *            user preferences initial value.
     */
    public synchronized void initAutoDetection(final boolean initAutoDetectDefault) {
        // For false, true is written first and then false. This way the value differs from the
        // store default, so the key is stored and contains() reports it.
        if (!initAutoDetectDefault) {
            userPrefStore.setValue(SLP_AUTO_DETECT_SET, true);
            userPrefStore.setValue(SLP_DEFAULT_AUTO_DETECT_SET, true);
        }
        userPrefStore.setValue(SLP_AUTO_DETECT_SET, initAutoDetectDefault);
        userPrefStore.setValue(SLP_DEFAULT_AUTO_DETECT_SET, initAutoDetectDefault);
        // Observable notifies observers only after setChanged(). Without it, notifyObservers()
        // does nothing.
        setChanged();
        notifyObservers();
    }

    /**
     * Check if a default AutoDetection preference is set in the PreferencesStore.
     * 
     * @return <CODE>true</CODE> if a default auto detection preference is set.<BR>
     *         <CODE>false</CODE> if no default auto detection preference is set.
     */
    public synchronized boolean hasDefaultAutoDetect() {
        return userPrefStore.contains(SLP_DEFAULT_AUTO_DETECT_SET);
    }

    /**
     * Get the default AutoDetection preferences from the PreferencesStore.
     * 
     * @return <CODE>true</CODE> if auto detection should be turn on by default.<BR>
     *         <CODE>false</CODE> if auto detection should be turn off by default.
     */
    public synchronized boolean getAutoDetectDefault() {
        if (userPrefStore.contains(SLP_DEFAULT_AUTO_DETECT_SET)) {
            return userPrefStore.getBoolean(SLP_DEFAULT_AUTO_DETECT_SET);
        } else {
            return false;
        }
    }

    /**
     * Check if an AutoDetection preference is set.
     * 
     * @return <CODE>true</CODE> if auto detection preference is set.<BR>
     *         <CODE>false</CODE> if auto detection preferences are not set.
     */
    public synchronized boolean hasAutoDetect() {
        return userPrefStore.contains(SLP_AUTO_DETECT_SET);
    }

    /**
     * Get the AutoDetection is enabled or disabled.
     * 
     * @return <CODE>true</CODE> if auto detection is enabled.<BR>
     *         <CODE>false</CODE> if auto detection is disabled.
     */
    public synchronized boolean isAutoDetectEnabled() {
        if (userPrefStore.contains(SLP_AUTO_DETECT_SET)) {
            return userPrefStore.getBoolean(SLP_AUTO_DETECT_SET);
        } else {
            // When no explicit value is stored, the stored default decides, and that default is
            // false when it is missing too.
            return getAutoDetectDefault();
        }
    }

    /**
     * set AutoDetection enabled
     * 
     * @param setAutoDetect
     */
    public synchronized void setAutoDetectEnabled(final boolean setAutoDetect) {
        userPrefStore.setValue(SLP_AUTO_DETECT_SET, setAutoDetect);
        setChanged();
        notifyObservers();
    }

    /**
     * Reads a preference to decide if all available network interfaces should be used for discovering.
     * 
     * @return true if all NICs should be used.
     */
    public synchronized boolean isAllNicsRequiredForSlp() {
        // Inverted flag: a stored "specific NICs chosen" means not all NICs.
        return !userPrefStore.getBoolean(SLP_NETWORK_INTERFACE_SET_PREF);
    }

    /**
     * Marks the observable as "changed", that means notifyObservers will call the update() method on all observers.
     */
    @Override
    public void setChanged() {
        super.setChanged();
    }

    /**
     * Reads the preference from the PreferenceStore based on network interface ids, see also
     * {@link NetworkInterfaceInfoFactory#getUniqueStringId(NetworkInterfaceInfo)}. Entries without the separator
     * are ignored; if an entry cannot be converted to a NetworkInterfaceInfo instance, an empty list is returned.
     * 
     * @return ArrayList of NetworkInterfaceInfo instances, zero list entries if no preference has been set yet and one
     *         or more if the user has already saved NIC preferences
     */
    public synchronized ArrayList<NetworkInterfaceInfo> getChosenNICsFromStorage() {
        ArrayList<NetworkInterfaceInfo> listOfChosenNetworkInterfaceIDs = new ArrayList();
        // The stored list is read only when the specific-NIC flag is set. Otherwise the result is
        // empty.
        if (userPrefStore.getBoolean(SLP_NETWORK_INTERFACE_SET_PREF)) {
            try {
                String listString = userPrefStore.getString(SLP_NETWORK_INTERFACES_PREF);
                String[] splitString = listString.split("\\Q" + NETWORK_INTERFACE_SEPARATOR + "\\E");
                for (int i = 0; i < splitString.length; i++) {
                    // An entry without the name/address separator, such as the single empty string
                    // from an empty preference, is skipped.
                    if (splitString[i] != null
                            && splitString[i].indexOf(NetworkInterfaceInfoFactory.SEPARATOR_BETWEEN_NAME_AND_ADDRESS) >= 0) {
                        listOfChosenNetworkInterfaceIDs.add(NetworkInterfaceInfoFactory
                                .getNetworkInterfaceIDBasedOnUniqueString(splitString[i]));
                    }
                }
            } catch (Exception iae) {
                cat.error("Exception getting NICs from storage", iae);
                // One bad entry discards the whole list, so no partial selection is returned.
                listOfChosenNetworkInterfaceIDs = new ArrayList();
            }
        }
        return listOfChosenNetworkInterfaceIDs;
    }

    /**
     * Stores the object properties of the {@link SlpPreferenceStoreHandler} to the preference store. Object properties
     * are the network interfaces and their corresponding preferences. The method also notifies all observers.
     * 
     * @param isAutoEnabled
     *            True if auto detection should be activated
     * @param isDefaultChosen
     *            True if all NICs should be used, false if only the one on the list param
     * @param list
     *            Series of NICs of which packages should be send to its address
     */
    public synchronized void writePreferenceToStorage(final boolean isAutoEnabled,
            final boolean isDefaultChosen, ArrayList<NetworkInterfaceInfo> list) {
        userPrefStore.setValue(SLP_AUTO_DETECT_SET, isAutoEnabled);

        if (list == null) {
            list = new ArrayList<NetworkInterfaceInfo>();
        }

        // Choosing the default clears only the flag. The old list string stays stored but is
        // ignored on read.
        if (!isDefaultChosen) {
            userPrefStore.setValue(SLP_NETWORK_INTERFACE_SET_PREF, true);
            Iterator<NetworkInterfaceInfo> it = list.iterator();
            String listOfNetworkInterface = "";
            int count = 0;
            while (it.hasNext()) {
                if (count > 0) {
                    listOfNetworkInterface += NETWORK_INTERFACE_SEPARATOR;
                }
                listOfNetworkInterface += NetworkInterfaceInfoFactory
                        .getUniqueStringId(it.next());
                count++;
            }
            userPrefStore.setValue(SLP_NETWORK_INTERFACES_PREF, listOfNetworkInterface);
        } else {
            userPrefStore.setValue(SLP_NETWORK_INTERFACE_SET_PREF, false);
        }

        // The finder is updated from storage right after writing, so it receives exactly what a
        // later getChosenNICsFromStorage would return.
        SlpConnectionFinder.setListOfChosenNICs(isAllNicsRequiredForSlp(),
                getChosenNICsFromStorage());
        // our observers need to check for autodetection changes or changes in the NIC selection
        setChanged();
        notifyObservers();
    }

    /**
     * Collects the non-loopback network interfaces of all addresses of the local host.
     * 
     * @return list of physical network interfaces
     */
    private LinkedList<NetworkInterface> getPhysicalNetworkInterface() {
        LinkedList<NetworkInterface> listOfAvailableNICs = new LinkedList<NetworkInterface>();
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            // Only interfaces that carry an address of the canonical local host name are found.
            // Interfaces without such an address are missed.
            InetAddress[] localhosts = InetAddress.getAllByName(localhost.getCanonicalHostName());
            if (localhosts != null) {
                for (InetAddress host : localhosts) {
                    NetworkInterface netint = NetworkInterface.getByInetAddress(host);
                    // Several addresses can map to one interface, so duplicates are dropped.
                    if (netint != null && !netint.isLoopback()
                            && !listOfAvailableNICs.contains(netint)) {
                        listOfAvailableNICs.add(netint);
                    }
                }
            }
        } catch (SocketException e) {
            cat.error("Error getting physical network interfaces", e);
        } catch (UnknownHostException e) {
            // Failure to resolve the host returns an empty list.
            e.printStackTrace();
        }
        return listOfAvailableNICs;
    }

    /**
     * Returns a {@link NetworkInterfaceInfo} for each physical network interface currently available.
     * 
     * @return list of {@link NetworkInterfaceInfo}, empty if no interface could be found
     */
    public ArrayList<NetworkInterfaceInfo> getListOfSavedNetworkInterfaceIDsAvailableNow() {
        ArrayList<NetworkInterfaceInfo> availableList = new ArrayList<NetworkInterfaceInfo>();
        LinkedList<NetworkInterface> list = getPhysicalNetworkInterface();

        // get(i) on a LinkedList walks the list each time. That is acceptable for the few entries
        // involved.
        for (int i = 0; i < list.size(); i++) {
            availableList.add(new NetworkInterfaceInfo(list.get(i)));
        }
        return availableList;
    }
}
