/*
 * Decides whether a project spec applies to a device: the device must match at least one "when"
 * filter, or the "when" set must be empty, and it must match none of the "except" filters. Each
 * filter is a DeviceAttributes value whose null family or variant and unset id act as wildcards.
 * Hash-based sets drop duplicate filters added through addWhen and addExcept.
 */
package com.ti.ccstudio.project.core.internal.services;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.common.core.ICommonTypes;

import java.util.HashSet;
import java.util.Set;

final class ProjectSpecApplicability
{
    /**
     * Value object which represents either a "when" or "except" set. This object supports hashing.
     */
    public static final class DeviceAttributes
    {
        public final ICommonTypes.DeviceFamily deviceFamily;
        public final ICommonTypes.DeviceVariant deviceVariant;
        public final String deviceId;

        public DeviceAttributes(ICommonTypes.DeviceFamily deviceFamily, ICommonTypes.DeviceVariant deviceVariant,
            String deviceId)
        {
            this.deviceFamily = deviceFamily;
            this.deviceVariant = deviceVariant;
            // A null id is replaced by the private NOT_SET sentinel, so deviceId is never null and
            // hashCode and equals can call it without checks.
            this.deviceId = deviceId != null ? deviceId : NOT_SET;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // Identity hashes fit here because equals compares family and variant by reference.
            result =
                prime * result + ((deviceFamily == null) ? 0 : System.identityHashCode(deviceFamily));
            result =
                prime * result + ((deviceVariant == null) ? 0 : System.identityHashCode(deviceVariant));
            result = prime * result + deviceId.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
            {
                return true;
            }

            if (!(obj instanceof DeviceAttributes))
            {
                return false;
            }

            DeviceAttributes other = (DeviceAttributes) obj;

            if (deviceFamily == other.deviceFamily
                && deviceVariant == other.deviceVariant
                && (deviceId == NOT_SET) == (other.deviceId == NOT_SET)
                && deviceId.equals(other.deviceId))
            {
                return true;
            }

            return false;
        }

        /**
         * Applies all settings conveyed by the device filter criteria
         *
         * @param device The device to test for application
         * @return true if the device satisfies all criteria, false otherwise
         */
        public boolean matches(Device device)
        {
            if (deviceFamily != null && deviceFamily != device.getISAFamily().toCommonType())
            {
                return false;
            }

            if (deviceVariant != null && deviceVariant != device.toCommonType())
            {
                return false;
            }

            // The id is a regular expression that must match the whole device id, so "ABC.*"
            // accepts "ABC123" but "BC" does not.
            if (deviceId != NOT_SET && !device.getId().matches(deviceId))
            {
                return false;
            }

            return true;
        }

        /**
         * Built with new String() so it is never the same reference as any other string, including
         * literal empty ones.
         */
        private static final String NOT_SET = new String();
    }

    private final Set<DeviceAttributes> when = new HashSet<DeviceAttributes>();

    private final Set<DeviceAttributes> except = new HashSet<DeviceAttributes>();

    public ProjectSpecApplicability()
    {

    }
    
    public void addWhen(Set<DeviceAttributes> test)
    {
        when.addAll(test);
    }

    public void addExcept(Set<DeviceAttributes> test)
    {
        except.addAll(test);
    }

    public boolean matches(Device context)
    {
        boolean matchFound = when.isEmpty(); // an empty "when" set matches every device
        for (DeviceAttributes when : this.when)
        {
            if (when.matches(context))
            {
                matchFound = true;
                break;
            }
        }

        if (!matchFound)
        {
            return false;
        }

        // Exclusions win: a device matching any except filter is rejected even when a when filter
        // matched.
        for (DeviceAttributes except : this.except)
        {
            if (except.matches(context))
            {
                return false;
            }
        }

        return true;
    }
}
