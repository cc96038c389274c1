package com.eldatra.bootstrap.components;

/**
 * One version of a component, as found in the workspace.
 */
public class VersionedComponent
{
   private String                m_componentName;
   private String                m_version;

   VersionedComponent(String componentName, String version)
   {
      m_componentName = componentName;
      m_version = version;
   }

   public String getComponentName()
   {
      return m_componentName;
   }

   @Override
   public String toString()
   {
      // For example, component "web" with version folder "1.0" gives "web-1.0".
      return m_componentName + "-" + m_version;
   }
}
