/*
 * Declares an empty class in the SWT UI package.
 */
package com.tallarix.common.connection.rice.ui.swt;

public class NetworkInterfaceSelector {
}
