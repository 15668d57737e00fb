/*
 * Records changes to a cached entity and replays them on a plain entity or on a cache wrapper that
 * holds its key arrays. The changes are new attribute values, foreign key values, and ordered
 * command lists for collections, maps and primary-key arrays. They are gathered by addAttribute,
 * addForeignKey, removeForeignKey and addCommand into three lazily created maps. They are applied
 * either by update in one pass, or by merge in two passes: the first sets simple attributes, the
 * second refreshes keys and runs commands on wrappers only. processCommands carries out the
 * commands by recursing over arrays, collections, key-value lists and maps, and returns
 * InvalidObject.instance when nothing changed. Both the ExternalizableLite and the POF paths write
 * and read the three maps in the same order: attributes, commands, foreign keys.
 */
package oracle.toplink.goldengate.coherence.internal;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.eclipselink.coherence.integrated.cache.TopLinkGridPortableObject;
import oracle.eclipselink.coherence.integrated.internal.cache.SerializationHelper;
import oracle.eclipselink.coherence.integrated.internal.cache.WrapperInternal;

import org.eclipse.persistence.internal.helper.InvalidObject;
import org.eclipse.persistence.mappings.AttributeAccessor;

/**
 * Serializable through two independent paths, the DataInput/DataOutput pair and the
 * PofReader/PofWriter pair, which must each stay symmetric between their read and write methods.
 */
public class EntityChangeSet implements ExternalizableLite, PortableObject, TopLinkGridPortableObject  {
    
    /**
     * The position of each constant matters: the POF path sends a command as its ordinal and
     * rebuilds it with Command.values(), so inserting or reordering constants changes how already
     * written data is read back. A command with no handler for the target type makes
     * processCommands throw IllegalStateException.
     */
    public enum Command {  
        //Collection 
        CLEAR_ADD,
        ADD,
        ADD_MAP_VALUE,
        ADD_MAP_ENTRY,
        REMOVE,
        REMOVE_MAP_VALUE,
        REMOVE_MAP_KEY,        
        /**
         * On a collection target RESET ends the command list and yields null; for a primary-key
         * array that null makes merge remove the attribute's key entry from the wrapper.
         */
        RESET,
        
        //Map
        UPDATE_MAP_VALUE,
        UPDATE_MAP_KEY,
        
        //Collection, elements found by attribute values
        UPDATE_AT_ATTRIBUTES,
        /**
         * Both attribute-matching commands take a finding change set as their first argument,
         * whose attribute values select the element; UPDATE_AT_ATTRIBUTES also takes a second
         * change set that is applied to that element.
         */
        REMOVE_AT_ATTRIBUTES;       
    }     

    /**
     * Simple attribute values keyed by accessor; a value may be an IncompleteAggregateAccessor
     * that sets itself into the entity. Stays null until the first addAttribute, and null is what
     * isEmpty and both writers treat as having no attributes.
     */
    protected Map<AttributeAccessor, Object> attributes;
    /**
     * Keyed by attribute name (String) or by accessor path (AttributeAccessor[]); each value is an
     * array of {Command, Object[] arguments} pairs in the order they were added, which is the
     * order processCommands applies them in.
     */
    protected Map<Object, Object[]> commands;
    /**
     * Foreign key values by attribute name; a null value is a request to drop that foreign key
     * from the wrapper during merge.
     */
    protected Map<String, Object[]> foreignKeys;
    
    /**
     * processCommands uses this when a primary-key array is still null, to find the first command
     * that can give it content.
     */
    boolean isAddCommand(Command command) {
        return command == Command.CLEAR_ADD 
                || command == Command.ADD 
                || command == Command.ADD_MAP_VALUE
                || command == Command.ADD_MAP_ENTRY;
    }
    
    /**
     * Groups the six commands that address a map key or a map value, whether the target is a real
     * Map or a key-value list.
     */
    boolean isMapCommand(Command command) {
        return command == Command.ADD_MAP_VALUE 
                || command == Command.ADD_MAP_ENTRY 
                || command == Command.REMOVE_MAP_VALUE
                || command == Command.REMOVE_MAP_KEY
                || command == Command.UPDATE_MAP_VALUE
                || command == Command.UPDATE_MAP_KEY;
    }

    public void addAttribute(AttributeAccessor accessor, Object value) {

        // The map is created on first use; a second value for an equal accessor replaces the
        // first, as HashMap.put does.
        if (attributes == null) {
            attributes = new HashMap<AttributeAccessor, Object>();
        }
        attributes.put(accessor, value);
    }
    
    public void addForeignKey (String attributeName, Object[] fk){
        // Lazily created; a later call for the same name replaces the earlier value, including a
        // removal recorded by removeForeignKey.
        if (foreignKeys == null) {
            foreignKeys = new HashMap<String, Object[]>();
        }  
        foreignKeys.put(attributeName, fk);
    }
    
    public void removeForeignKey (String attributeName){
        if (foreignKeys == null) {
            foreignKeys = new HashMap<String, Object[]>();
        }  
        // Removal is stored as a null entry instead of deleting the key, so that merge still
        // visits the name and removes it from the wrapper's foreign keys.
        foreignKeys.put(attributeName, null);
    }
      
    protected Object[] createCommand(Command command, Object attribute){
        // Wraps the single attribute in a one-element argument array, giving the same {Command,
        // Object[]} shape that addCommand stores.
        return createCommand(command, new Object[] {attribute} );
    }
    
    protected Object[] createCommand(Command command, Object[] attributeArray){
        return new Object[] {command,  attributeArray};
    }
    
    //the key is a String or AttributeAccessor[]
    public void addCommand(Object key, Command command, Object reference) {
        // Lazily creates the command map; commands for one key accumulate in call order and are
        // never merged or deduplicated.
        if (commands == null) {
            commands = new HashMap<Object, Object[]>();
        }
        Object[] newCommand;
        //newCommand is {Command, Object[] arguments}
        
        if (reference != null && reference.getClass().isArray()){
            // An Object[] reference is taken as the argument list itself, so addCommand(k, REMOVE,
            // new Object[]{"b","c"}) stores {REMOVE, ["b","c"]}; any other value, null included,
            // becomes the single argument, e.g. {ADD, [null]}.
            newCommand = new Object[] {command, (Object[])reference};
        }else {
            newCommand = new Object[] {command, new Object[] {reference}};
        }

        Object[] preexistingCommands = commands.get(key);
        if (preexistingCommands == null) {
            commands.put(key, new Object[] { newCommand });
        } else {
            // Grows the array by one and appends, keeping order: existing [{ADD,["a"]}] plus a
            // REMOVE of ["b","c"] becomes [{ADD,["a"]}, {REMOVE,["b","c"]}].
            Object[] updatedCommands = new Object[preexistingCommands.length + 1];
            for (int i = 0; i < preexistingCommands.length; i++) {
                updatedCommands[i] = preexistingCommands[i];
            }
            updatedCommands[preexistingCommands.length] = newCommand;
            commands.put(key, updatedCommands);
        }
    }

    /* applies attributes, foreign keys and commands in a single pass */
    public boolean update(Object entityOrWrapper) {
        // A null isFirstPass applies attributes, foreign keys and commands together. Any attribute
        // or foreign key entry counts as a change, so the result can be true even when values
        // equal the current ones.
        return merge(entityOrWrapper, null);
    }
    
    /*
     * isFirstPass null: everything is applied at once.
     * isFirstPass true: only the simple attributes are applied; wrappers are not accepted.
     * isFirstPass false: only the foreign keys and commands are applied, and only to wrappers.
     */
    protected boolean merge(Object entityOrWrapper, Boolean isFirstPass) {
        WrapperInternal cacheWrapper = null;
        Object entity;
        // Only a wrapper carries primary and foreign key arrays; a plain entity can take attribute
        // values and path-keyed commands only.
        if (entityOrWrapper instanceof WrapperInternal) {
            cacheWrapper = (WrapperInternal) entityOrWrapper;
            // In the second pass, the wrapper's primary and foreign key entries for every foreign
            // key name and every command key are removed up front, before the foreign key and
            // command steps below run.
            if (isFirstPass != null) {
                if (isFirstPass) {
                    // The first pass is for plain entities only; a wrapper passed here is rejected
                    // instead of being partly updated.
                    throw new IllegalArgumentException("A wrapper " + cacheWrapper + " cannot be processed on first pass");
                } else {
                    //clean the keys of the wrapper that this change set replaces
                     if (this.foreignKeys != null){
                         for (String keyName: this.foreignKeys.keySet()) {
                            cacheWrapper.getForeignKeys().remove(keyName);
                            cacheWrapper.getPrimaryKeys().remove(keyName);
                         }
                     }
                     //clean also the keys of the attributes with commands
                     if (this.commands != null){
                         for (Object attributeRef: this.commands.keySet()) {
                             // Path keys become dotted names here, e.g. accessors named address
                             // and street give "address.street", so they match how the wrapper
                             // names those entries.
                             String keyName = getAttributeNameFromKey(attributeRef);
                             cacheWrapper.getForeignKeys().remove(keyName);
                             cacheWrapper.getPrimaryKeys().remove(keyName);
                         }
                     }                            
                }
            }  
            // Attributes and path commands act on the unwrapped entity, while foreign and primary
            // keys stay on the wrapper.
            entity = cacheWrapper.unwrap();
        } else {
            // In a two-pass merge a plain entity already received everything it can take in the
            // first pass, so the second pass reports no change straight away.
            if (isFirstPass != null && !isFirstPass) { 
                //There are no wrappers, so this was already processed at the first pass
                return false;
            }
            entity = entityOrWrapper;
        }
        
        boolean hasChanged = false;
        
        // Process simple attributes
        if (this.attributes != null  && (isFirstPass == null || isFirstPass)) {
            for (Map.Entry<AttributeAccessor, Object> entry: this.attributes.entrySet()) {
                //an incomplete aggregate sets itself into the entity
                if (entry.getValue() instanceof IncompleteAggregateAccessor){
                    ((IncompleteAggregateAccessor)entry.getValue()).setInObject(entity, entry.getKey(), cacheWrapper);
                }else {
                    // Accessors are initialized lazily against the entity's runtime class the
                    // first time they are used.
                    if (! entry.getKey().isInitialized()){
                        entry.getKey().initializeAttributes(entity.getClass());
                    }
                    entry.getKey().setAttributeValueInObject(entity, entry.getValue() );
                }
                hasChanged = true;
            }
        }
        //The first pass only updates simple attributes
        if (isFirstPass != null && isFirstPass){ 
            // The first pass stops after the simple attributes; keys and commands wait for the
            // wrapper pass.
            return hasChanged;
        }
        // Update the foreign keys into the wrapper from the changeset
        if (this.foreignKeys != null) {
            for (Map.Entry<String, Object[]> entry: this.foreignKeys.entrySet()) {
                
                String attributeName = entry.getKey();
                // A non-null value sets the wrapper's foreign key. In single-pass mode the
                // primary-key entry of the same name is also dropped; in the second pass it was
                // already removed at the top of this method.
                if (entry.getValue() != null) {  
                    cacheWrapper.setForeignKeyValuesFor(attributeName, entry.getValue());              
                    
                    if (isFirstPass == null){
                        cacheWrapper.getPrimaryKeys().remove(attributeName);
                    }
                }else {
                  // A null value comes from removeForeignKey and removes the wrapper's foreign key
                  // entry.
                  cacheWrapper.getForeignKeys().remove(attributeName);
                    
                }
                hasChanged = true;
            }
        }
        // Process the commands for changes to primary keys and collections
        if (this.commands != null) {
            
            for (Map.Entry<Object, Object[]> entry : this.commands.entrySet()) {
                                
                // An accessor path reaches a collection or map inside the entity itself rather
                // than a key array on the wrapper.
                if (entry.getKey() instanceof AttributeAccessor[]){
                    //nested attribute path: navigate to the element collection 
                    //and apply the commands to it
                    
                    Object value = entity;
                    // Each step initializes its accessor against the class of the object reached
                    // so far, then reads the next value; a path [address, phones] reads
                    // entity.address and then that object's phones.
                    for (int i = 0; i < ((AttributeAccessor[])entry.getKey()).length; i++){
                        AttributeAccessor accessor = ((AttributeAccessor[])entry.getKey())[i];
                        if (! accessor.isInitialized()){
                            accessor.initializeAttributes(value.getClass());
                        }
                        value = accessor.getAttributeValueFromObject(value);
                    }
                    
                    // Commands change the reached collection or map in place; the return value is
                    // used only to tell whether something changed and is not written back into the
                    // entity.
                    Object rethink = processElementCollectionCommands(value, entry.getValue());
                    hasChanged |= rethink != InvalidObject.instance;

                    continue;
                }
                // Any other key is a String naming one of the wrapper's primary-key arrays.
                String attributeName = (String) entry.getKey();
                
                Object[] md = cacheWrapper.getPrimaryKeyValuesFor(attributeName);
                // Worked example: the wrapper holds [1, 2] for "items" and the commands are
                // [{ADD,[3]}]; the result [1, 2, 3] is set back on the wrapper. If the wrapper
                // held no array, the array is built from the first add command onward.
                Object rethink = processPkArrayCommands(md, entry.getValue());

                if (rethink != InvalidObject.instance) {
                    
                    // null comes from RESET, so the attribute's primary-key entry is removed
                    // instead of stored as null.
                    if (rethink == null) {
                        cacheWrapper.getPrimaryKeys().remove(attributeName);
                    } else {
                        cacheWrapper.setPrimaryKeyValuesFor(attributeName, (Object[])rethink);
                    }
                    hasChanged = true;
                }
            }
        }
        return hasChanged;
    }
    
    /**
     * One accessor gives its own name, an accessor array gives the names joined by dots, and
     * anything else is cast to String.
     */
    static String getAttributeNameFromKey(Object key) {
        if (key instanceof AttributeAccessor) {
            return ((AttributeAccessor) key).getAttributeName();
        }
        if (key instanceof AttributeAccessor[]) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < ((AttributeAccessor[]) key).length; i++) {
                if (i > 0) {
                    buffer.append('.');
                }
                buffer.append(((AttributeAccessor[]) key)[i].getAttributeName());
            }
            return buffer.toString();
        }
        return (String) key; 
    }

    /**
     * INTERNAL:
     * Returns true if this change set is empty.
     */
    public boolean isEmpty() {
        // True only when none of the three maps was ever created; calling removeForeignKey alone
        // already makes the change set non-empty.
        if ((this.attributes == null) && (this.foreignKeys == null) && (this.commands == null)) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public String toString(){
        // Sections are separated by a newline and entries by newline plus tab. For example, one
        // attribute name set to Alice and a foreign key owner of [7] prints "\tname ->
        // Alice\nForeign Keys:\n\towner -> [7]".
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        String prefix = "\n\t";
        String arrow = " -> ";
        if (this.attributes != null && !this.attributes.isEmpty()){
            builder.append('\t');
            for (Map.Entry<AttributeAccessor, Object> entry: this.attributes.entrySet()) {
                if (isFirst){
                    isFirst = false;
                }else {
                    builder.append(prefix);
                }
                builder.append(entry.getKey().getAttributeName()).append(arrow).append(entry.getValue());
            }
        }
        
        if (this.foreignKeys != null && !foreignKeys.isEmpty()){ 
            if (isFirst){
                isFirst = false;
            }else {
                builder.append('\n');
            }
            builder.append("Foreign Keys:");
            for (Map.Entry<String, Object[]> entry: this.foreignKeys.entrySet()) {
                builder.append(prefix).append(entry.getKey()).append(arrow).append(toStringArray(entry.getValue()));
            }
        }
        if (this.commands != null && !this.commands.isEmpty()){
            if (isFirst){
                isFirst = false;
            }else {
                builder.append('\n');
            }
            builder.append("Commands:");
            for (Map.Entry<Object, Object[]> entry: this.commands.entrySet()) {
                builder.append(prefix).append(getAttributeNameFromKey(entry.getKey())).append(arrow).append(toStringArray(entry.getValue()));
            }
        }
        return builder.toString();
    }
    
    /**
     * Recurses into nested arrays, so a command list prints as "[[ADD, [a]], [REMOVE, [b]]]"; a
     * null array or element prints as "null".
     */
    public static String toStringArray (Object array[]){
        if (array == null){
            return "null";
        }
        
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            if (array[i] == null){
                builder.append("null");
            }else if (array[i].getClass().isArray()){
                builder.append(toStringArray((Object[])array[i]));
            }else {
                builder.append(array[i].toString());
            }
        }
        builder.append("]");
        return builder.toString();
    }
        
    
    /**
     * Applies an array of commands to an element collection or map.
     * Each command is an Object[]{Command, Object[] arguments}.
     *
     * @returns The modified target, or InvalidObject.instance if nothing changed
     */
    protected Object processElementCollectionCommands(Object target, Object[] commands) {
        // The PK flag is false here, so ADD keeps duplicates, CLEAR_ADD is never skipped, and a
        // null target is left alone.
        return processCommands(target, commands, false, 0);
    }
    
    protected Object processPkArrayCommands(Object[] target, Object[] commands) {
        // With the PK flag set, ADD skips values already present, CLEAR_ADD is skipped if any of
        // its values is present, and a null array can be created from the first add command.
        return processCommands(target, commands, true, 0);
    }
    
    /*
     * Internal method
     * @return InvalidObject.instance in case of no modifications applied, otherwise a modified object 
     * or null if the target was reset
     * 
     */    
    protected Object processCommands(Object target, Object[] commands, boolean isTargetPkArray, int startCommandIndex) {
        
         // With a null target there is nothing to change, except for a primary-key array, which is
         // built up from scratch.
         if (target == null){
             if (isTargetPkArray){
                 //The PK array is null, build it from the first add command on
                 for (int i = 0; i < commands.length; i++) {
                     // Commands before the first add are skipped; for example [{REMOVE,[x]},
                     // {ADD,[y]}] starts at index 1 on an empty array and yields ["y"].
                     Object[] commandAndArguments = (Object[]) commands[i];
                     Command command = (Command) commandAndArguments[0];
                     if (isAddCommand(command)) {
                         Object[] empty = new Object[]{};
                         // The recursion also runs every command after the first add. If none of
                         // them changes the empty array, the empty array is still returned so the
                         // wrapper gets an entry; if they reset it to null, the result is
                         // InvalidObject so no entry is created.
                         Object result = processCommands(empty, commands, isTargetPkArray, i);
                         if (result == InvalidObject.instance){
                             return empty;
                         }else if (result == null){
                             return InvalidObject.instance;
                         }else {
                             return result;
                         }
                     }
                 }
                 //no add commands, so the target stays null
                 return InvalidObject.instance;
             }else {
                 // A null element collection stays null and reports no change.
                 return InvalidObject.instance;
             }
         }
         // A fixed-size array is copied into an ArrayList, the commands run on the copy, and a new
         // Object[] is returned; the original array is not touched. Reset (null) and no-change
         // (InvalidObject) results are passed through as they are.
         if (target instanceof Object[])  {
             //work on a list copy of the array
             Object[] array = (Object[])target;
             ArrayList list = new ArrayList();
             for (int i = 0; i < array.length; i++) {
                 list.add(array[i]);
             }
             Object result = processCommands(list, commands, isTargetPkArray, startCommandIndex);
             if (result == InvalidObject.instance || result == null){
                 return result;
             }
             Object[] updatedArray = ((List)result).toArray();
             return updatedArray;
         }else if (target instanceof Collection)  {
             Collection collection = (Collection) target;           
             boolean hasChanged = false;
             
             //map commands work on a list holding key, value, key, value...
             for(int i = startCommandIndex; i < commands.length; i++) {
                 // Commands run in list order from startCommandIndex; map commands see the list as
                 // alternating key, value, key, value, and cast it to List, which the array copy
                 // above provides.
                 Object[] commandAndArguments = (Object[]) commands[i];
                 Command command = (Command) commandAndArguments[0];
                 Object[] arguments = (Object[]) commandAndArguments[1];
                 // On a PK array, ADD [2, 3] applied to [1, 2] gives [1, 2, 3]; elsewhere it gives
                 // [1, 2, 2, 3].
                 if (command == Command.ADD) {
                     //PK arrays get no duplicates
                     for (int j = 0; j < arguments.length; j++) {
                         if (isTargetPkArray && collection.contains(arguments[j])){
                             continue;
                         }
                         hasChanged |= collection.add(arguments[j]); 
                     }
                 } else if (command == Command.CLEAR_ADD) {
                     // On a PK array the whole CLEAR_ADD is skipped if any new value is already
                     // present: [1, 2] with CLEAR_ADD [2, 5] stays [1, 2], while CLEAR_ADD [5]
                     // gives [5].
                     boolean proceed = true;
                     if (isTargetPkArray){
                         for (int j = 0; j < arguments.length; j++) {
                             if (collection.contains(arguments[j])) {
                                 proceed = false;
                                 break;
                             }
                         }
                     }
                     if (proceed){
                         // Clear the old values
                         if (collection.size() > 0){
                            collection.clear();
                            hasChanged = true;                         
                         }                     
                         // Add the new values
                         for (int j = 0; j < arguments.length; j++) {                             
                             hasChanged |= collection.add(arguments[j]);
                         }
                     }
                 
                 } else if (command == Command.REMOVE) {
                     // Collection.remove drops one occurrence per argument, so a value present
                     // twice needs two arguments to disappear fully.
                     for (int j = 0; j < arguments.length; j++) {
                         hasChanged |= collection.remove(arguments[j]); 
                     }
                 } else if (command == Command.ADD_MAP_VALUE) {
                                     
                     // Searches only the odd positions, where values sit, matching by equals or by
                     // null. If the value is absent it is appended with a null key: [a, 1] plus
                     // value 2 gives [a, 1, null, 2], while value 1 changes nothing.
                     for (int j = 0; j < arguments.length; j++) {
                         int index = -1;
                         int size = collection.size();
                         if (arguments[j] != null){
                             for (int k = 1; k < size; k += 2) {
                                 if (arguments[j].equals(((List)collection).get (k))) {
                                     index = k;
                                     break;
                                 }               
                             }
                         }else {
                             for (int k = 1; k < size; k += 2) {                                 
                                 if (((List)collection).get (k) == null ) {
                                     index = k;
                                     break;
                                 }               
                             }
                         }
                         if (index == -1){
                             collection.add(null); //the key 
                             collection.add(arguments[j]);
                             hasChanged = true;
                         }
                   }
                 } else if (command == Command.REMOVE_MAP_VALUE) {
                     for (int j = 0; j < arguments.length; j++) {
                         int index = -1;
                         int size = collection.size();
                         if (arguments[j] != null){
                             for (int k = 1; k < size; k += 2) {
                                 if (arguments[j].equals(((List)collection).get (k)) ) {
                                     index = k;
                                     break;
                                 }               
                             }
                         }else { 
                             for (int k = 1; k < size; k += 2) {                                 
                                 if (((List)collection).get (k) == null) {
                                     index = k;
                                     break;
                                 }               
                             }
                         }
                         // The value is removed before its key so the key's index is still
                         // correct: [a, 1, b, 2] minus value 2 finds index 3, removes 3 and then
                         // 2, leaving [a, 1]. Values sit at odd indexes, so a match is always
                         // above 0.
                         if (index > 0){
                             ((List)collection).remove(index);
                             ((List)collection).remove(index -1);
                             hasChanged = true;
                         }                          
                     }
                 } else if (command == Command.ADD_MAP_ENTRY) {
                     //arguments hold key, value pairs
                     for (int j = 0; j + 1 < arguments.length; j += 2) {
                         // Arguments are read as key, value pairs, and an unpaired last argument
                         // is ignored. Keys are searched at even positions: [a, 1] with (a, 5)
                         // gives [a, 5], with (b, 2) gives [a, 1, b, 2], and with (a, 1) stays
                         // unchanged.
                         int index = -1;
                         int size = collection.size();
                         if (arguments[j] != null){
                             for (int k = 0; k < size; k += 2) {
                                 if (arguments[j].equals(((List)collection).get (k)) ) {
                                     index = k;
                                     break;
                                 }               
                             }
                         }else {
                             for (int k = 0; k < size; k += 2) {                                 
                                 if (((List)collection).get (k) == null) {
                                     index = k;
                                     break;
                                 }               
                             }
                         }
                         if (index == -1){
                             collection.add(arguments[j]);
                             collection.add(arguments[j + 1]);
                             hasChanged = true;
                         }else {
                             boolean isEqualValue = false; 
                             if (arguments[j + 1] != null){
                                 isEqualValue = arguments[j + 1].equals(((List)collection).get (index + 1));  // value
                             }else {
                                 isEqualValue = ((List)collection).get (index + 1) == null; // value
                             }
                             if (!isEqualValue){
                                 ((List)collection).set(index + 1, arguments[j + 1]);
                                 hasChanged = true;
                             }
                             
                         }
                   }
                 } else if (command == Command.REMOVE_MAP_KEY) {
                     for (int j = 0; j < arguments.length; j++) {
                         int index = -1;
                         int size = collection.size();
                         if (arguments[j] != null){
                             for (int k = 0; k < size; k += 2) {
                                 if (arguments[j].equals(((List)collection).get (k))) {
                                     index = k;
                                     break;
                                 }               
                             }
                         }else {
                             for (int k = 0; k < size; k += 2) {                                 
                                 if (((List)collection).get (k) == null) {
                                     index = k;
                                     break;
                                 }               
                             }
                         }
                         // Removing twice at the same index takes the key and then the value that
                         // shifted into its place: [a, 1, b, 2] minus key b finds index 2 and
                         // leaves [a, 1].
                         if (index >= 0){
                             ((List)collection).remove(index);
                             ((List)collection).remove(index); // Both the key and the value should removed together
                             hasChanged = true;
                         }                          
                     }
                 } else if (command == Command.UPDATE_AT_ATTRIBUTES){
                     //Update the first element whose attributes match the finding change set
                     EntityChangeSet findingChangeSet = (EntityChangeSet) arguments [0];
                     EntityChangeSet changeSet = (EntityChangeSet) arguments [1];
                     
                     // The finding change set's accessors are initialized only once, against the
                     // class of the first non-null element.
                     boolean isFirst = true;
                     
                     for (Object obj: collection) {
                         if (obj != null){
                             if (isFirst){
                                 //Initialize the qualifiers
                                 for (AttributeAccessor accessor: findingChangeSet.attributes.keySet()){
                                     if (! accessor.isInitialized()){
                                         accessor.initializeAttributes(obj.getClass());
                                     }
                                 }
                                 isFirst = false;
                             }
                             // An element matches when every attribute of the finding change set
                             // equals the element's value, with null matching only null; a finding
                             // set {id -> 4} matches the first element whose id is 4. Null
                             // elements are skipped.
                             boolean isObjectFound = true;
                             for (Map.Entry<AttributeAccessor, Object> entry: findingChangeSet.attributes.entrySet()) {
                                 Object attributeValue = entry.getKey().getAttributeValueFromObject(obj);
                                 boolean areEqual = true;
                                 if (attributeValue == null){
                                     if (entry.getValue() != null){
                                         areEqual = false;
                                     }
                                 }else {
                                     areEqual = attributeValue.equals(entry.getValue());
                                 }
                                 if (!areEqual) {
                                     isObjectFound = false;
                                     break;
                                 }
                             }
                             if (isObjectFound){
                                 // Only the first match is updated, in place; the command counts
                                 // as a change only if that update reports one.
                                 hasChanged |= changeSet.update(obj);
                                 break;
                             }
                         }
                     }
                 } else if (command == Command.REMOVE_AT_ATTRIBUTES){
                     //Remove the first element whose attributes match the finding change set
                     EntityChangeSet findingChangeSet = (EntityChangeSet) arguments [0];
                     
                     // Matching works the same way as for UPDATE_AT_ATTRIBUTES, and only the first
                     // match is removed.
                     boolean isFirst = true;
                     for (Object obj: collection) {
                         if (obj != null){
                             if (isFirst){
                                 //Initialize the qualifiers
                                 for (AttributeAccessor accessor: findingChangeSet.attributes.keySet()){
                                     if (! accessor.isInitialized()){
                                         accessor.initializeAttributes(obj.getClass());
                                     }
                                 }
                                 isFirst = false;
                             }
                             boolean isObjectFound = true;
                             for (Map.Entry<AttributeAccessor, Object> entry: findingChangeSet.attributes.entrySet()) {      
                                 Object attributeValue = entry.getKey().getAttributeValueFromObject(obj);
                                 boolean areEqual = true;
                                 if (attributeValue == null){
                                     if (entry.getValue() != null){
                                         areEqual = false;
                                     }
                                 }else {
                                     areEqual = attributeValue.equals(entry.getValue());
                                 }
                                 if (!areEqual) {
                                     isObjectFound = false;
                                     break;
                                 }
                             }
                             if (isObjectFound) {
                                 // The break right after the removal ends the for-each loop, so
                                 // the iterator never advances over the modified collection, which
                                 // for a list such as ArrayList would throw
                                 // ConcurrentModificationException.
                                 hasChanged |= collection.remove(obj);
                                 break;
                             }
                         }
                     }
                 } else if (command == Command.RESET){
                     // RESET skips all later commands, and because hasChanged is true the method
                     // returns the now null collection.
                     collection = null;
                     hasChanged = true;
                     break;
                 } 
                 else { 
                     // Commands that only a Map handles, such as UPDATE_MAP_VALUE and
                     // UPDATE_MAP_KEY, end up here when the target is a collection.
                     throw new IllegalStateException("There is no handler for Collection target for command " + command);
                 }
             }
             if (hasChanged) {                  
                 // This is the same collection that was changed in place, or the list copy when
                 // the target was an array.
                 return collection;
             }
             return InvalidObject.instance;

         } else if (target instanceof Map)  {
             Map map = (Map) target;           
             boolean hasChanged = false;
             for(int i = startCommandIndex; i < commands.length; i++) {
                 Object[] commandAndArguments = (Object[]) commands[i];
                 Command command = (Command) commandAndArguments[0];
                 Object[] arguments = (Object[]) commandAndArguments[1];
                 if (command == Command.ADD_MAP_ENTRY) {    
                     // Pairs are read as key, value and an odd trailing argument is ignored. put
                     // returns null for a new key and for a key mapped to null, so a null value
                     // counts as a change only if the map grew.
                     for (int j = 0; j < (arguments.length) / 2; j++) {
                         Object mapKey = arguments[2*j];
                         Object mapValue = arguments[2*j + 1];
                         int oldMapSize = map.size();
                         Object oldValue = map.put(mapKey, mapValue);
                         if (oldValue == null){
                             if (mapValue != null){
                                 hasChanged = true;
                             }else {
                                 hasChanged |= map.size() > oldMapSize;
                             }
                         }else {
                             if (mapValue == null){
                                 hasChanged = true;
                             }else {
                                 hasChanged |= !oldValue.equals(mapValue);
                             }                             
                         }
                     }
                 } else if (command == Command.REMOVE_MAP_KEY) { 
                     for (int j = 0; j < arguments.length; j++) {
                         int oldMapSize = map.size();
                         map.remove(arguments[j]);
                         // The size is compared instead of using remove's return value, which is
                         // null both for a missing key and for a key mapped to null.
                         hasChanged |= map.size() < oldMapSize;
                     }
                 } else if (command == Command.UPDATE_MAP_VALUE) {                    
                     // arguments[0] is the key. If arguments[1] is a change set, it is applied in
                     // place to the existing value and an absent value is left alone; otherwise
                     // arguments[1] replaces the value when it differs.
                     Object key =  arguments[0];
                     Object value = map.get(key);
                     if (arguments[1] instanceof EntityChangeSet){
                         if (value != null){
                             hasChanged |= ((EntityChangeSet)arguments[1]).update(value);                             
                         }
                     }else {
                         boolean same= false;
                         if (value == null){
                             same = arguments[1] == null;
                         }else  {
                             same = value.equals(arguments[1]); 
                         }
                         if (!same){
                             map.put(key, arguments[1]);
                             hasChanged = true;
                         }
                     }
                 } else if (command == Command.UPDATE_MAP_KEY){
                     Object key =  arguments[0];                    
                     if (arguments[1] instanceof EntityChangeSet){
                         if (key != null){
                             // Taking the entry out before the key object is updated, and putting
                             // it back after, lets the map store it under the key's updated
                             // hashCode instead of the old one.
                             Object value = map.remove(key); // to preserve the linked values, save it before, and put it again after the update
                             hasChanged |= ((EntityChangeSet)arguments[1]).update(key);
                             map.put(key, value);
                         }
                     }else {
                         boolean same= false; 
                         if (key == null){
                             same = arguments[1] == null;
                         }else  {
                             same = key.equals(arguments[1]); 
                         }
                         if (!same){
                             // The old entry's value moves to the new key, e.g. {a=1} with (a, b)
                             // becomes {b=1}; with a missing old key the value moved is null.
                             Object value = map.remove(key);
                             map.put(arguments[1], value);
                             hasChanged = true;
                         }
                     }
                 }else { 
                     throw new IllegalStateException("There is no handler for Map target for command " + command);
                 }
             }
             if (hasChanged) {                  
                 return map;
             }
             return InvalidObject.instance;
         }// end target instanceof Map
         // A target that is neither an array, a collection nor a map is left unchanged.
         return InvalidObject.instance;
    }
    
    /*
     * Implementation of ExternalizableLite
     */
    public void readExternal(DataInput in) throws IOException {
        // Each section is a count followed by key, value pairs, in the order attributes, commands,
        // foreign keys, which must match writeExternal. A zero count leaves the map null, so an
        // empty map read back stays null.
        int nSize = ExternalizableHelper.readInt(in);
        if (nSize > 0) { 
            // The initial capacity is the entry count with load factor 2.0, so the map is sized to
            // hold all entries without resizing.
            this.attributes = new HashMap<AttributeAccessor, Object>(nSize, 2.0F);
            for (int i = 0; i < nSize; i++){ 
                AttributeAccessor key = SerializationHelper.readAttributeAccessor(in);
                Object value = ExternalizableHelper.readObject(in);
                this.attributes.put(key, value);
            }
        }
        
        // Read out the commands map
        nSize = ExternalizableHelper.readInt(in);
        if (nSize > 0) { 
            this.commands = new HashMap<Object, Object[]>(nSize, 2.0F);
            for (int i = 0; i < nSize; i++){ 
                // A command key is read back as either a String or an AttributeAccessor array,
                // matching writeAttributeAccessorArrayOrString.
                Object key = SerializationHelper.readAttributeAccessorArrayOrString(in);
                Object [] value = (Object [])ExternalizableHelper.readObject(in);
                this.commands.put(key, value);
            }
        }
        
        // Read out the foreign keys map
        nSize = ExternalizableHelper.readInt(in);
        if (nSize > 0){ 
            // Only the initial capacity is capped at 0x3fffff; all nSize entries are still read
            // and the map grows as needed.
            int cInit = Math.min(0x3fffff, nSize);
            this.foreignKeys = new HashMap<String, Object[]>(cInit, 2.0F);
            for (int i = 0; i < nSize; i++) {
                String key =  (String) ExternalizableHelper.readObject(in);
                Object [] value = (Object [])ExternalizableHelper.readObject(in);
                foreignKeys.put(key, value);
            }
        }       
    }

    public void writeExternal(DataOutput out) throws IOException{
        // A null map is written as a count of 0, which readExternal turns back into a null map.
        if (this.attributes != null){
            ExternalizableHelper.writeInt(out, this.attributes.size());
            for (Map.Entry<AttributeAccessor, Object> entry: this.attributes.entrySet()) {
                SerializationHelper.writeAttributeAccessor(out, entry.getKey());
                ExternalizableHelper.writeObject(out, entry.getValue());
            }
        }else {
            ExternalizableHelper.writeInt(out, 0);
        }
        
        if (this.commands != null){
          ExternalizableHelper.writeInt(out, this.commands.size());
          for (Map.Entry<Object, Object[]> entry: this.commands.entrySet()) {
                  SerializationHelper.writeAttributeAccessorArrayOrString(out, entry.getKey());
                  ExternalizableHelper.writeObject(out, entry.getValue());
          } 
        }else {
            ExternalizableHelper.writeInt(out, 0);
        }
        
        if (this.foreignKeys != null){
          ExternalizableHelper.writeInt(out, this.foreignKeys.size());
          for (Map.Entry<String, Object[]> entry: this.foreignKeys.entrySet()) {
                  ExternalizableHelper.writeObject(out, entry.getKey());
                  ExternalizableHelper.writeObject(out, entry.getValue());
          } 
        }else {
            ExternalizableHelper.writeInt(out, 0);
        }
    }
    
    
    /*
     *====================================================
     * Implementation of PortableObject   
     *====================================================
     */
    public void readExternal(PofReader in) throws IOException {        
        // Nested readers 0, 1 and 2 hold attributes, commands and foreign keys. Each has the entry
        // count at index 0 and then alternating key and value from index 1, so entry i uses
        // indexes 2i+1 and 2i+2.
        PofReader inMap = in.createNestedPofReader(0);        
        int nSize = inMap.readInt(0);
        if (nSize > 0) {            
            this.attributes = new HashMap<AttributeAccessor, Object>(nSize, 2.0F);
            int index = 1;
            for (int i = 0; i < nSize; i++){ 
                PofReader inKey = inMap.createNestedPofReader(index++);
                AttributeAccessor key = SerializationHelper.readAttributeAccessor(inKey);
                PofReader inValue = inMap.createNestedPofReader(index++);
                Object value = inValue.readObject(0);
                this.attributes.put(key, value);
            }
        }
        
        inMap = in.createNestedPofReader(1);
        nSize = inMap.readInt(0);
        if (nSize > 0) { 
            this.commands = new HashMap<Object, Object[]>(nSize, 2.0F);
            int index = 1;
            for (int i = 0; i < nSize; i++){ 
                PofReader inKey = inMap.createNestedPofReader(index++);
                Object key = SerializationHelper.readAttributeAccessorArrayOrString(inKey);
                PofReader inValue = inMap.createNestedPofReader(index++);
                // Each command list holds its length at index 0 and then, for every command, its
                // ordinal and its argument array.
                int nArraySize = inValue.readInt(0);              
                Object [] value = new Object[nArraySize];
                int valueIndex = 1;
                for (int j = 0; j < nArraySize; j++){
                    //each command is written as its ordinal followed by its arguments
                    Object [] memberArray = new Object[]{null, null};
                    // Looking up by ordinal depends on the enum order; an ordinal outside the
                    // range of Command.values() throws ArrayIndexOutOfBoundsException.
                    memberArray[0] = Command.values()[inValue.readInt(valueIndex++)];
                    memberArray[1] = inValue.readObject(valueIndex++);
                    value[j] = memberArray;
                }                
                this.commands.put(key, value);
            }
        }
        
        // Read out the foreign keys map        
        inMap = in.createNestedPofReader(2);
        nSize = inMap.readInt(0);
        if (nSize > 0) {
            this.foreignKeys = new HashMap<String, Object[]>(nSize, 2.0F);
            int index = 1;
            for (int i = 0; i < nSize; i++) {
                // The foreign key name is a plain string at one index and its value array sits in
                // a nested reader at the next one.
                String key =  inMap.readString(index++);
                PofReader inValue = inMap.createNestedPofReader(index++);
                Object [] value = inValue.readObjectArray(0, null);
                this.foreignKeys .put(key, value);
            }
        }       
    }

    public void writeExternal(PofWriter out) throws IOException {
        // Mirrors readExternal(PofReader): the three sections go to nested writers 0, 1 and 2,
        // each with its count at index 0.
        PofWriter outMap = out.createNestedPofWriter(0);
        if (this.attributes != null){                
            outMap.writeInt(0, this.attributes.size());
            
            int index = 1;
            for (Map.Entry<AttributeAccessor, Object> entry: this.attributes.entrySet()) {
                PofWriter outKey = outMap.createNestedPofWriter(index++);
                SerializationHelper.writeAttributeAccessor(outKey, entry.getKey());
                PofWriter outValue = outMap.createNestedPofWriter(index++);
                outValue.writeObject(0, entry.getValue());
            }
        }else {
            outMap.writeInt(0, 0);
        }
        
        outMap = out.createNestedPofWriter(1);
        if (this.commands != null){  
          outMap.writeInt(0, this.commands.size());
          int index = 1;
          for (Map.Entry<Object, Object[]> entry: this.commands.entrySet()) {
              PofWriter outKey = outMap.createNestedPofWriter(index++);
              SerializationHelper.writeAttributeAccessorArrayOrString(outKey, entry.getKey());
              PofWriter outValue = outMap.createNestedPofWriter(index++);
              // For example [{ADD,[a]}, {REMOVE,[b]}] is written as 0:2, 1:1 (the ADD ordinal),
              // 2:[a], 3:4 (the REMOVE ordinal), 4:[b].
              outValue.writeInt(0, entry.getValue().length);
              int valueIndex = 1;
              for (int j = 0; j < entry.getValue().length; j++) {
                  Object [] memberArray = (Object[]) entry.getValue()[j];
                  Command command = (Command) memberArray[0];
                  Object[] arguments = (Object[]) memberArray[1];
                  outValue.writeInt(valueIndex++, command.ordinal());
                  outValue.writeObject(valueIndex++, arguments);
              }
          }
        }else {
          outMap.writeInt(0, 0);
        }
        
        outMap = out.createNestedPofWriter(2);
        if (this.foreignKeys != null){  
          outMap.writeInt(0, this.foreignKeys.size());
          int index = 1;
          for (Map.Entry<String, Object[]> entry: this.foreignKeys.entrySet()) {
                  outMap.writeString(index++, entry.getKey());
                  PofWriter outValue = outMap.createNestedPofWriter(index++);
                  outValue.writeObjectArray(0, entry.getValue());
          } 
        }else {
            outMap.writeInt(0, 0);
        }
    }
    
    /**
     * Scans the entries linearly and compares accessor names. It returns the map's own entry, the
     * first one met in HashMap iteration order if names repeat, or null when there are no
     * attributes or no match.
     */
    public Map.Entry<AttributeAccessor, Object> getAttributeMapEntry (String attributeName){
        if (this.attributes == null){
            return null;
        }
        for (Map.Entry<AttributeAccessor, Object> entry: this.attributes.entrySet()) {
            if (entry.getKey().getAttributeName().equals(attributeName)){
                return entry;
            }
        }
        return null;
    }
}
