package com.eldatra.bootstrap.components;

import java.io.File;

/**
 * A component of the workspace: the folder components/&lt;type&gt;/&lt;name&gt;, which holds one
 * folder for each existing version.
 */
public class Component
{
   private String                m_name;
   private ComponentTypeEnum     m_componentType;
   private File                  m_folder;

   Component(String name, ComponentTypeEnum componentType, File folder)
   {
      m_name = name;
      m_componentType = componentType;
      m_folder = folder;
   }

   public ComponentTypeEnum getComponentType()
   {
      return m_componentType;
   }

   /**
    * Returns null when the component has no version folder or more than one.
    */
   public VersionedComponent getOnlySingleExistingVersionedComponent()
   {
      VersionedComponent retval = null;
      // listFiles gives null when the folder is missing or unreadable; that counts as no version.
      File[] files = m_folder.listFiles();
      if (files == null)
      {
         return null;
      }
      for (File file : files)
      {
         // Plain files next to the version folders are ignored.
         if (file.isDirectory())
         {
            // A second version folder makes the choice ambiguous, so the answer is null rather
            // than either one.
            if (retval != null)
            {
               return null;
            }
            retval = new VersionedComponent(m_name, file.getName());
         }
      }
      return retval;
   }
}
