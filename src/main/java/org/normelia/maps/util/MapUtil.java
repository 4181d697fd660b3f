package org.normelia.maps.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.normelia.providers.ITileSource;
import org.normelia.providers.TileSourceFactory;
import org.normelia.util.FilePaths;

public class MapUtil {
    /**
     * Find and return all available Map Source Names.
     * @return The map source names.
     */
    public static String[] getMapSourceNames() {
        // A TreeSet sorts the names and drops duplicates, so two sources with the same name appear
        // once and the array is alphabetical.
        Set<String> result = new TreeSet<>();

        for (final ITileSource source : TileSourceFactory.getTileSources()) {
            result.add(source.name());
        }
        
        // The array is sized exactly to the set, so toArray fills this array instead of allocating
        // a new one.
        String[] mapSourcesList = new String[result.size()];
        result.toArray(mapSourcesList);
        return mapSourcesList;
    }

    /**
     * Find and return all available Map File Names.
     * @return The map names.
     */
    public static String[] getMapNames() {
        Set<String> result = new TreeSet<>();
        for (File map : getMapFilesList())
        {
            result.add(map.getName());
        }

        String[] mapList = new String[result.size()];
        result.toArray(mapList);
        return mapList;
    }

    /**
     * Get list of available map files.
     * @return List of map files. May be empty, but not null.     
     */
    private static List<File> getMapFilesList() {
        File mapDir = FilePaths.getMapsDir();
        List<File> result = new ArrayList<>();

        // Enumerate the Maps Folder
        File[] filesList = mapDir.listFiles();
        // listFiles returns null if the folder is missing, is not a directory or cannot be read;
        // the result is then empty.
        if (filesList != null) {
            for (final File f : filesList) {
                if (isKnown(f)) {
                    result.add(f);
                }
            }
        }

        return result;
    }
    
    // Directories and ".map" files count as maps, except the "Live Map" entry.
    private static boolean isKnown(File file) {
        // This check comes before the directory test, so a "Live Map" folder is also excluded.
        if ("Live Map".equals(file.getName())) {
            return false;
        }
        
        if (file.isDirectory()) {
            return true;
        }
        
        // The suffix match is case-sensitive: "x.MAP" is not counted.
        if (file.getName().endsWith(".map")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Get list of available render theme files.
     * @return Names list for XML Files in the Map Styles Path. 
     */
    public static String[] getRenderThemeNames() {
        Set<String> result = new TreeSet<>();

        for (File file : getXmlFilesList(FilePaths.getMapStylesDir())) {
            result.add(file.getName());
        }

        String[] renderTheme = new String[result.size()];
        result.toArray(renderTheme);
        return renderTheme;
    }
    
    /**
     * @return List of XML Files in the Map Styles Path. May be empty, but not null
     */
    private static List<File> getXmlFilesList(File pathMapStyles) {
        List<File> result = new ArrayList<>();

        // Enumerate XML Files in the Map Styles Folder
        File[] filesList = pathMapStyles.listFiles();

        if (filesList != null) {
            for (final File f : filesList) {
                // A directory whose name ends in ".xml" is skipped.
                if (!f.isDirectory() && f.getName().endsWith(".xml")) {
                    result.add(f);
                }
            }
        }

        return result;
    }
}
