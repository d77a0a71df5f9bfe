package com.tallarix.common.connection.rice.util;

import com.tallarix.common.connection.ConnectionSettings;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistable;

/**
 * A class that implements the IPersistable interface so that ConnectionSettings can be saved and restored from an IMemento.
 */
public class ConnectionSettingsPersistable implements IPersistable
{
    private ConnectionSettings connectionSettings;

    /**
     * Creates the object with an empty connection settings object.
     */
    public ConnectionSettingsPersistable()
    {
        // Only this constructor guarantees a non-null settings object; the other constructor and
        // the setter accept null, which then makes restoreState and saveState throw.
        this.connectionSettings = new ConnectionSettings();
    }

    /**
     * Creates the object with existing connection settings.
     * 
     * @param settings The connection settings to wrap.
     */
    public ConnectionSettingsPersistable(ConnectionSettings settings)
    {
        this.connectionSettings = settings;
    }

    /**
     * Gets the connection settings associated with this object.
     * 
     * @return The connection settings object associated with this object.
     */
    public ConnectionSettings getConnectionSettings()
    {
        return connectionSettings;
    }

    /**
     * Sets the connection settings associated with this object.
     * 
     * @param settings The connection settings object associated with this object.
     */
    public void setConnectionSettings(ConnectionSettings settings)
    {
        this.connectionSettings = settings;
    }

    public void restoreState(IMemento memento)
    {
        // A missing discoveryType key yields whatever getString returns for an absent key, and
        // that value is passed on as is.
        connectionSettings.setDiscoveryType(memento.getString("discoveryType"));

        // Each "attribute" child holds one name/value pair; when getChildren returns null, no
        // settings are restored and the discovery type alone is applied.
        IMemento[] attributes = memento.getChildren("attribute");
        if (attributes != null)
        {
            for (int i = 0; i < attributes.length; i++)
            {
                connectionSettings.setPersistentSetting(attributes[i].getString("name"),
                        attributes[i].getString("value"));
            }
        }
    }

    @Override
    public void saveState(IMemento memento)
    {
        memento.putString("discoveryType", connectionSettings.getDiscoveryType());

        // The names are copied into an array first, so if the settings change during the loop,
        // iteration uses the copy.
        for (Object settingName : connectionSettings.getPersistentSettingNames().toArray())
        {
            String name = settingName.toString();
            // Each setting is written as its own "attribute" child so restoreState can read it
            // back by the same keys, "name" and "value".
            IMemento attribute = memento.createChild("attribute");
            attribute.putString("name", name);
            attribute.putString("value", connectionSettings.getPersistentSetting(name));
        }
    }
}
