/*
 * Maps a workspace root folder onto its component folders and runtime folders. The only state is
 * the root File, and every method reads the file system afresh, so results follow whatever is on
 * disk at the time of the call. getComponent searches each type folder for one name, while
 * getProductComponents lists every product folder in name order.
 */
package com.eldatra.bootstrap.components;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A workspace folder, laid out as:
 * <pre>
 * components/&lt;type&gt;/&lt;name&gt;/&lt;version&gt;/
 * runtime/products/&lt;name&gt;/
 * runtime/shared/config/
 * </pre>
 */
public class Workspace
{
   private File                  m_workspaceHome;

   private Workspace(File workspaceHome)
   {
      m_workspaceHome = workspaceHome;
   }

   public static Workspace getWorkspace(String workspaceHome)
   {
      return new Workspace(new File(workspaceHome));
   }

   /**
    * Looks for the component under every type folder, and throws IllegalArgumentException
    * when it is in none.
    */
   public Component getComponent(String componentName)
   {
      // values() returns the types in declaration order, so product is checked before library and
      // a name present under both resolves as a product.
      for (ComponentTypeEnum componentType : ComponentTypeEnum.values())
      {
         File typeFolder = new File(m_workspaceHome, "components/" + componentType);
         File componentFolder = new File(typeFolder, componentName);
         // list() returns null when the type folder is missing, and that type is then skipped.
         String[] names = typeFolder.list();
         // The exact-name check against the listing means a name differing only in case is
         // rejected even where a case-insensitive file system would report it as a directory.
         if ((names != null) && Arrays.asList(names).contains(componentName) && componentFolder.isDirectory())
         {
            return new Component(componentName, componentType, componentFolder);
         }
      }
      // The message carries both the component name and the workspace path, which
      // ConfigureProductsTaskTest checks.
      throw new IllegalArgumentException("Component " + componentName + " not found in workspace " + m_workspaceHome);
   }

   /**
    * All product components, sorted by name.
    */
   public List<Component> getProductComponents()
   {
      return getComponents(ComponentTypeEnum.product);
   }

   public File getRuntimeProductsFile(String componentName, String path)
   {
      // path may hold subfolders and is resolved below the product's own runtime folder.
      return new File(new File(m_workspaceHome, "runtime/products/" + componentName), path);
   }

   public File getRuntimeSharedConfigFolder()
   {
      return new File(m_workspaceHome, "runtime/shared/config");
   }

   private List<Component> getComponents(ComponentTypeEnum componentType)
   {
      List<Component> components = new ArrayList<Component>();
      // A missing type folder gives null here and so an empty list.
      File[] folders = new File(m_workspaceHome, "components/" + componentType).listFiles();
      if (folders != null)
      {
         // Every entry shares one parent, so sorting the Files orders them by folder name.
         Arrays.sort(folders);
         for (File folder : folders)
         {
            if (folder.isDirectory())
            {
               components.add(new Component(folder.getName(), componentType, folder));
            }
         }
      }
      return components;
   }
}
