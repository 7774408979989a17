/*
 * Turns content collections into Base64 strings of object-stream data holding only local storage
 * ids, and turns such id streams back into objects by looking up each id through a Queryable. The
 * readers take an ObjectInputStream, so a caller must decode the Base64 and open the stream first.
 * Fields must also be read in the order the writer wrote them. Single objects can also be written
 * and read whole with Java serialization.
 */
package com.belrerel.android.momentum.library.operation;

import android.util.Base64;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {

	@Inject
	public PersistenceUtils() {
		// empty
	}

	/**
	 * Reads one count, then that many ids; ids the lookup cannot find are logged and skipped, so
	 * the collection may end up shorter than the count. Example: with the stream 2, a, b and no
	 * match for b, only a is added.
	 */
	public <T> void readPersistedObjectCollection(ObjectInputStream ois, Collection<T> collection, Queryable<T> queryable) throws IOException, SQLException {
		int count = ois.readInt();
		for (int i = 0; i < count; i++) {
			String key = ois.readUTF();
			T query = queryable.queryForId(key);
			if (query != null) {
				collection.add(query);
			} else {
				DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + key);
			}
		}
	}

	/**
	 * Writes each collection as its size followed by its ids, with no leading count of
	 * collections, so reading them back takes one readPersistedObjectCollection call per
	 * collection in the same order. Example: [a, b] then [] gives 2, a, b, 0.
	 */
	public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> objectCollections) throws IOException {
		String output = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			for (Collection<? extends Content<?>> objectCollection : objectCollections) {
				// Holding the collection's monitor keeps the size and the iteration consistent
				// with other code that also synchronizes on it.
				synchronized (objectCollection) {
					oos.writeInt(objectCollection.size());
					for (Content<?> item : objectCollection) {
						// writeUTF throws UTFDataFormatException, an IOException, for an id longer
						// than 65535 encoded bytes, and the method then returns null.
						oos.writeUTF(item.getLocalStorageId());
					}
				}
			}
			
			// Closing flushes the object stream's buffered data into baos before the bytes are
			// taken.
			oos.close();
			byte[] data = baos.toByteArray();
			output = Base64.encodeToString(data, Base64.DEFAULT);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
			output = null;
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
			}
		}
		
		return output;
	}

	/**
	 * Each entry is read as count, key, then ids, matching writeObjectMapForPersistence; a key
	 * whose ids are all missing is still stored with an empty list.
	 */
	public <T> void readPersistedObjectMap(ObjectInputStream ois, Map<String, ArrayList<T>> objectMap, Queryable<T> queryable) throws IOException, SQLException {
		int outerCount = ois.readInt();
		for (int j = 0; j < outerCount; ++j) {
			int count = ois.readInt();
			String key = ois.readUTF();
			ArrayList<T> list = new ArrayList<T>();
			for (int i = 0; i < count; i++) {
				String id = ois.readUTF();
				T query = queryable.queryForId(id);
				if (query != null) {
					list.add(query);
				} else {
					DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
				}
			}
			objectMap.put(key, list);
		}
	}

	public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> objectMap) throws IOException {
		String output = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// Layout: entry count, then for each entry its size, its key and that many ids; for
			// example {x=[a]} gives 1, 1, x, a.
			oos.writeInt(objectMap.size());
			for (Map.Entry<String, ? extends Collection<? extends Content<?>>> objectMapEntry : objectMap.entrySet()) {
				Collection<? extends Content<?>> objectCollection = objectMapEntry.getValue();
				synchronized (objectCollection) {
					oos.writeInt(objectCollection.size());
					oos.writeUTF(objectMapEntry.getKey());
					for (Content<?> content : objectCollection) {
						oos.writeUTF(content.getLocalStorageId());
					}
				}
			}
			
			oos.close();
			byte[] data = baos.toByteArray();
			output = Base64.encodeToString(data, Base64.DEFAULT);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
			output = null;
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
			}
		}
		return output;
	}

	/**
	 * Returns null both when the stream holds null and when the object's class is unknown, logging
	 * each case.
	 */
	public Object readPersistedObject(ObjectInputStream ois) throws IOException {
		Object object = null;
		try {
			object = ois.readObject();
			if (object == null) {
				DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
			}
		} catch (ClassNotFoundException e) {
			DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
		}
		
		return object;
	}
	
	/**
	 * Writes one serialized object; a value that is not serializable raises
	 * NotSerializableException, which is logged and yields null.
	 */
	public <T> String writeObjectForPersistence(T object) throws IOException {
		String output = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			oos.close();
			byte[] data = baos.toByteArray();
			output = Base64.encodeToString(data, Base64.DEFAULT);
			baos.close();
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
			output = null;
		}
		
		return output;
	}
}
