package io.github.bravizo.itemstayput;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Registers, finds and removes items, and loads locale strings and player locale preferences.
 */
public class Register extends ItemPluginDependent{

    public Register(ItemStayPut plugin){super(plugin);}
    
    // Item registration methods:
    public void loadItems(){loadItems(null);}
    /**
     * A null chunk loads every stored item; otherwise only keys inside that chunk are loaded. The
     * items file is re-read from disk first.
     */
    public void loadItems(Chunk chunk){

        getItemsFile().reloadConfig();
        ConfigurationSection csect=getItemsFile().getConfig().getConfigurationSection("items");
        if(csect!=null){

            // Get the keys for data held in the config file:
            int keyCount=csect.getKeys(false).size();
            // The keys are copied to an array so later ticks can resume by position.
            String[] keysArr=new String[keyCount];
            int i=0;
            for(String key: csect.getKeys(false)){
                keysArr[i]=key;
                i++;
            }

            // Call a repeating method that will load the items:
            loadItems(chunk,csect,keysArr,0);
        }
    }    
    /**
     * Handles up to 20 keys per call from ndx on, then reschedules itself one tick later with its
     * own cursor. 45 keys take three ticks: 20, 20, then 5. ndx may run past the array end, which
     * the < checks tolerate.
     */
    public void loadItems(final Chunk chunk,final ConfigurationSection csect,final String[] keysArr,int ndx) {

        String itemKey;
        Map<String,Object> map;
        
        // Limit the amount of reg. processed per tick: 
        for(int i=0; i<20; i++){ 
            if(ndx<keysArr.length){

                // Check the item and chunk:
                itemKey=keysArr[ndx];
                if(chunk==null || getCore().isInChunk(chunk,itemKey)){

                    // Prevent duplicate processing:
                    if(getItemObjs().get(itemKey)==null) {

                        // Any failure for a key (missing section, missing or non-ItemStack "item")
                        // silently skips that key.
                        try{
                            // Get the configuration section data into a map:
                            map=((ConfigurationSection)csect.get(itemKey)).getValues(true);

                            // If there's item stack info...
                            if(map!=null && ((ItemStack)map.get("item")).getType()!=Material.AIR){

                                // Create the itemObj:
                                ItemObj itemObj=new ItemObj(getPlugin(),map);

                                // Drop an entry stored under an older form of its key, as the
                                // item is now saved under its own:
                                if(!itemKey.equals(itemObj.getLocKey())){
                                    getItemsFile().getConfig().set("items."+itemKey,null);
                                    getItemsFile().saveConfig();
                                }
                            }
                        }catch(Exception e){}
                    }
                }
            }
            ndx++;
        }
        // If items remain to be registered, schedule the rest of the work:
        if(ndx<keysArr.length){
            final int next=ndx;
            getServer().getScheduler().runTaskLater(getPlugin(),new Runnable(){
                public void run(){
                    loadItems(chunk,csect,keysArr,next);
                }},1);
        }
    }
    /**
     * Returns null when an item already sits at the offset location. Callers treat null as a
     * repeat.
     */
    public ItemObj createItemObj(ItemStack itemStack, Location loc, Player player){
        
        ItemObj itemObj=null;
        
        // A check for repeats. There should only be one itemobj per xyz location:
        if(!getCore().isItemObjAtLoc(getCore().offsetLoc(loc))){
            
            // Add the new itemObj:
            itemObj=new ItemObj(getPlugin(),itemStack, loc, player);
        }
        return itemObj;
    }
    /**
     * Highest ID plus one, 1 when there are no items. IDs 3 and 7 give 8. Freed IDs below the
     * maximum are not reused.
     */
    public int getNextItemID(){

        int itemID;
        int nextID=0;
        
        for(ItemObj itemObj : getItemObjs().values()){
            itemID=itemObj.getItemID();
            if(itemID>nextID)nextID=itemObj.getItemID();
        }
        nextID++;
        
        return nextID;
    }
    
    /**
     * Keys are gathered first because removing from the map while iterating its keySet throws
     * ConcurrentModificationException. Removal by getLocKey() relies on each item being stored
     * under its own location key.
     */
    public int despawnInChunk(Chunk chunk){
        
        int count=0;
        ArrayList<String> locKeys=new ArrayList<>();
        
        // Prevent CMEs by pre-gathering the keys to items in the chunk:
        for(String itemLocKey : getItemObjs().keySet())
            if(getCore().isInChunk(chunk,itemLocKey)){
                // Add the location key of the item:
                locKeys.add(getItemObjs().get(itemLocKey).getLocKey());
            }
        
        // Remove the items from the world:
        for(String locKey : locKeys){
            getItemObjs().get(locKey).itemRemove();
            getItemObjs().remove(locKey);
            count++;
        }
        
        return count;
    }
    /**
     * Linear scan. If IDs repeat, the last match wins. Returns null when nothing matches.
     */
    public ItemObj findItemObj(Integer itemID){
        
        ItemObj itemObj=null;
        
        for(ItemObj candidate : getItemObjs().values()){
            if(candidate.getItemID().equals(itemID)){
                itemObj=candidate;
            }
        }
        
        return itemObj;
    }
    
    /**
     * False for a null item. The owner must not be null.
     */
    public Boolean isItemOwner(ItemObj itemObj, Player player){return (itemObj!=null && itemObj.getOwner().getUniqueId().equals(player.getUniqueId()));}    

    public Boolean deleteItem(int itemId){
        Boolean rc=false;

        // Get the item associated with the ID:
        ItemObj itemObj=findItemObj(itemId);
        if(itemObj!=null){

            // Remove the item:
            itemObj.delete();

            rc=true;
        }

        return rc;
    }
        
    /**
     * A null loc or a range of 0 or less lists every item. Groups are keyed "world : owner" and
     * sorted by name, with the lines in each group sorted by item ID. With a non-null loc, range
     * must not be null.
     */
    public TreeMap<String,TreeMap<Integer,String>> getItemListByOwner(Location loc,Integer range){

        TreeMap<Integer,String> itemDescLines=new TreeMap<>(); 
        TreeMap<String,TreeMap<Integer,String>> ownersItemList=new TreeMap<>(); 
        
        for(ItemObj itemObj : getItemObjs().values()){
                boolean inRange=true;
                if(loc!=null && range>0){
                    Location ioLoc=itemObj.getLocation();
                    // Location.distance throws across worlds, so other worlds are excluded before
                    // measuring.
                    if(loc.getWorld()==ioLoc.getWorld()){
                        Double distance=loc.distance(ioLoc);
                        if(distance>range)inRange=false;
                    }else{
                        inRange=false;
                    }
                }
                if(inRange){
                    String woKey=itemObj.getWorldName()+" : "+itemObj.getOwner().getName();
                    if(ownersItemList.get(woKey)==null)ownersItemList.put(woKey, new TreeMap<Integer,String>());
                    itemDescLines=ownersItemList.get(woKey);
                    String desc=ChatColor.AQUA+""+itemObj.getItemID()+" - "+
                            ChatColor.GREEN+"("+ChatColor.RESET+itemObj.getX()+" : "+itemObj.getY()+" : "+itemObj.getZ()+ChatColor.GREEN+") "
                            +ChatColor.AQUA+itemObj.getItemStack().getType();
                    itemDescLines.put(itemObj.getItemID(), desc);
                    ownersItemList.put(woKey, itemDescLines);
                }
        }
        return ownersItemList;
    }
    
    /**
     * player must not be null: isOp() is called even when the null check above fails. Items in
     * other worlds keep loc null and are never removed. Deletions are staggered one tick apart, so
     * 3 items are deleted at ticks 1, 2 and 3 and 3 is returned.
     */
    public Integer removeItems(Player player,Integer range){
        Integer count=0;
        Location loc=null;
        HashSet<Integer> ids=new HashSet<>();

        // Identify which items should be removed:
        for(ItemObj itemObj : getItemObjs().values()){
            
            loc=null;
            if(player!=null && range!=null){
                if(itemObj.getWorldName().equals(player.getWorld().getName())){
                    loc=new Location(player.getWorld()
                        ,itemObj.getX(),itemObj.getY(),itemObj.getZ());
                }
            }

            // Determine if the item qualifies to be removed:
            if( (player.isOp() || player.hasPermission("itemstayput.admin") || getRegister().isItemOwner(itemObj, player))
                    && loc!=null && loc.distance(player.getLocation())<=range){

                // Store the ids for removal:
                ids.add(itemObj.getItemID());
            }
        }
        
        // Now remove the items. This is done after accumulating ids to
        // avoid CMEs and this process is drawn out with a 1 tick delay
        // between each removal:
        for(final int id : ids){
            getServer().getScheduler().runTaskLater(getPlugin(), new Runnable(){
                public void run(){
                    deleteItem(id);
                }
            }, ++count);
        }
        
        return count;
    }
    
    /**
     * Expects comma-separated lines: field 0 unused, then world, x, y, z, material name and data
     * value. Returns {newly created, already present}. Unparsable lines and unknown worlds or
     * materials are reported and not counted.
     */
    public int[] importItemStayCSV(Player player, File file){

        int itemCount=0;
        int repeatCount=0;
        // Non-null start value so the loop is entered.
        String line=" ";
        
        // Open the source file for reading:
        InputStreamReader inputReader=null;
        BufferedReader reader=null;
        try{
            // Get an InputStream and convert it to a Reader/BufferedReader to read the file:
            FileInputStream input=new FileInputStream(file.getAbsoluteFile());
            inputReader=new InputStreamReader(input);
            reader=new BufferedReader(inputReader);
        }catch(Exception e){
            player.sendMessage(getCore().translate("registermsg10",player,true));
        }
        // An unreadable file returns {0, 0}.
        if(reader==null) return new int[] {itemCount,repeatCount};
        
        // Read the ItemStay file, line by line
        // Register each item contained in the import file, if
        // the item has not previously been logged:
        while(line !=null){
            try{line=reader.readLine();}catch(IOException ioe){
                player.sendMessage(getCore().translate("registermsg10",player,true));
                line=null;
            }
            if(line ==null) break;
            
            try{
                // Split the strings in the fields:
                String[] lineSplit=line.split(",");
                String worldName=lineSplit[1];
                int x=Integer.valueOf(lineSplit[2]);
                int y=Integer.valueOf(lineSplit[3]);
                int z=Integer.valueOf(lineSplit[4]);
                Material material=Material.getMaterial(lineSplit[5]);
                short data=Short.valueOf(lineSplit[6]);

                // Confirm the validity of world & materials:
                World world=getServer().getWorld(worldName);
                if(material==null)player.sendMessage(getCore().translate("registermsg30",player,true,lineSplit[5]));
                if(world==null)player.sendMessage(getCore().translate("registermsg40",player,true,worldName));
                if(material!=null && world!=null){

                    // Create the itemStack and loc for itemObj:
                    ItemStack item=new ItemStack(material,1,data);
                    Location loc=new Location(world,x,y,z);
                    ItemObj itemObj=createItemObj(item,loc,player);

                    if(itemObj!=null){
                        itemCount++;
                    }else{
                        repeatCount++;
                    }
                }
            }catch(Exception e){
                player.sendMessage(getCore().translate("registermsg50",player,true,line));
                
            }
        }

        // Close the reader
        try{
            reader.close();
            inputReader.close();
        }catch(Exception e){}
        
        // Report the status to the user:
        return new int[] {itemCount,repeatCount};
        
    } // end of importItemStay method
    
    // CharString methods...
    public Boolean loadDefaultLocale(){
        
        // True only when the default locale produced a non-empty string map. Any exception, such
        // as no accessor for the file name, yields false.
        Boolean rc=false;
        try{
            // Get the file accessor of the default locale:
            String fileName="isplocale_"+Settings.default_locale+".yml";
            FileAccessor localeFile=getLocaleFiles().get(fileName);

            // Check the syntax prior to loading the locale strings:
            localeFile.checkSyntax();

            // Load strings into the hashMap:
            LocaleObj localeObj=new LocaleObj(getPlugin(),Settings.default_locale);
            // & does not short-circuit. A null map throws here, so the catch returns false and
            // nothing is stored.
            rc=localeObj.getMap()!=null & !localeObj.getMap().isEmpty();
            getLocaleStrings().put(Settings.default_locale,localeObj);

            // Load the locale names from the file:
            getLocaleNames().clear();
            // The locale name map is replaced wholesale, not merged.
            getLocaleNames().putAll(localeFile.getLocaleNamesFromFiles());

        }catch(Exception e){
        }

        return rc;
    }
    
    /**
     * Drops every loaded locale, reloads the default, then reloads all online players'
     * preferences. The result reflects only the default locale load.
     */
    public Boolean loadPlayerLocales(){        
        
        Boolean rc=true;
        getLocaleStrings().clear();
        rc=loadDefaultLocale();
        loadPlayerLocales(null);
        
        return rc;
    }
    
    public Boolean loadPlayerLocales(Player player){
        
        // Check the player locales file, then reload it and refresh the locale
        // preferences of the given player, or of all online players:
        getPlayerLocalesFile().checkSyntax();
        // If the reload fails, no preferences are touched.
        Boolean rc=getPlayerLocalesFile().reloadConfig(); 
        if(rc){
                        
            ConfigurationSection csect=getPlayerLocalesFile().getConfig().getConfigurationSection("playerlocales");
            if(csect!=null){

                // If a player is provided, load their pref. only:
                if(player!=null){

                    loadLocPrefFromCSect(csect,player);
                        
                }else{

                    // Load preferences for each player:
                    for(Player p : getPlugin().getServer().getOnlinePlayers())
                        loadLocPrefFromCSect(csect,p);

                }
            }    
        }
        
        return rc;
    }
    /**
     * Preferences are keyed by player UUID string. A missing key clears any preference held in
     * memory. Each locale's strings are loaded at most once.
     */
    public void loadLocPrefFromCSect(ConfigurationSection csect,Player player){

        String loc=csect.getString(player.getUniqueId().toString(),null);
        if(loc!=null){

            // Store the player pref. Then load the locale strings if the locale
            // is not loaded yet:
            getLocalePreferences().put(player, loc);
            if(getLocaleStrings().get(loc)==null)
                getLocaleStrings().put(loc, new LocaleObj(getPlugin(),loc));

        }else{

            //  Getting here means the player doesn't have a loc. pref. and we remove 
            // any pref that may have been in an existing map:
            getLocalePreferences().remove(player);
        
        }
    }
    
    public void setPlayerLocale(Player player, String locale){

        // If there is a locale:
        if(locale!=null){
            
            // Update locale pref in memory
            getLocalePreferences().put(player, locale);

        }else{
            
            // Update locale pref to missing in memory
            getLocalePreferences().remove(player);
        }

        // Update locale pref in file:
        getPlayerLocalesFile().reloadConfig();
        // The file is re-read first so other on-disk edits are kept. A null locale removes the
        // key.
        getPlayerLocalesFile().getConfig().set("playerlocales."+player.getUniqueId().toString(),locale);
        getPlayerLocalesFile().saveConfig();

        // Update locale strings:
        loadPlayerLocales(player);
        
    }
    public void clearPlayerLocale(Player player){setPlayerLocale(player, null);}
}
