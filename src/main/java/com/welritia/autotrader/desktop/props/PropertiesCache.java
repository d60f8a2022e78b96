/*
 * Keeps the client's settings in a concurrent string map backed by a properties file in the
 * autotrader folder under the user's home directory. At startup the file is created if absent,
 * then loaded. Any key missing from it takes its default, and the result is written back and
 * copied into the map. Getters read only the map. Each save writes the whole map plus the changed
 * entry to the file, and only then updates the map.
 */
package com.welritia.autotrader.desktop.props;

import com.welritia.tools.cache.PropertiesMapHelper;
import com.welritia.tools.file.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PropertiesCache {

	private static final Logger log = LoggerFactory.getLogger(PropertiesCache.class);

	private static final String FILE_NAME = "autotrader-client.properties";
	
	/**
	 * Defaults are Boolean and Integer objects, so validatePropsFile turns them into strings
	 * before storing them, because Properties.store accepts only string keys and values.
	 */
	private static final Properties DEFAULT = new Properties();
    private static final String SYNC = "sync", SYNC_INTERVAL = "sync.interval", BEEP = "beep", ORDERS_PARALLEL_EXEC = "orders.parallel.exec", 
    						API_KEY = "api.key", IPC_PATH = "ipc.path";
    
    public static final String API_KEY_MSG = "Please set api key, you will find it in AutoTrader-Web.";
	/**
	 * Also the default value of ipc.path.
	 */
	public static final String CONFIG_DIR = System.getProperty("user.home") + File.separator + "autotrader";


    static {
    	DEFAULT.put(SYNC, true);
    	DEFAULT.put(ORDERS_PARALLEL_EXEC, true);
    	DEFAULT.put(BEEP, false);
    	DEFAULT.put(SYNC_INTERVAL, 20);
    	DEFAULT.put(API_KEY, API_KEY_MSG);
    	DEFAULT.put(IPC_PATH, CONFIG_DIR);
    }

    /**
     * Filled only by validatePropsFile and save, so every getter sees an empty map until init has
     * run.
     */
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    
    
    @PostConstruct
    public void init() {
    	initPropertiesFile();
    }

    
	public boolean isSync() {
		return PropertiesMapHelper.getBoolean(cache, SYNC);
	}
    
    
    public void saveSync(final Boolean value) {
    	save(SYNC, value.toString());
    }
    
   
   public boolean isBeep() {
	   return PropertiesMapHelper.getBoolean(cache, BEEP);
    }
    
    
    public void saveBeep(final Boolean value) {
    	save(BEEP, value.toString());
    }
    
    
	public boolean isOrdersParallelExec() {
		return PropertiesMapHelper.getBoolean(cache, ORDERS_PARALLEL_EXEC);
	}
	
	
    public void saveOrdersParallelExec(final Boolean value) {
    	save(ORDERS_PARALLEL_EXEC, value.toString());
    }
    
    
    public Long getSyncInterval() {
		return PropertiesMapHelper.getLong(cache, SYNC_INTERVAL);
	}
    
    
    /**
     * Stored exactly as given; getSyncInterval reads it back through PropertiesMapHelper.getLong.
     */
    public void saveSyncInterval(final String interval) {
    	save(SYNC_INTERVAL, interval);
    }
    
    
    public String getIpcPath() {
    	return cache.get(IPC_PATH);
    }
    
    
    /**
     * Returns false if writing the file failed, after the error dialog has been shown.
     */
    public boolean saveIpcPath(final String path) {
    	return save(IPC_PATH, path);
    }
	
    
	public String getApiKey() {
		return cache.get(API_KEY);
	}


	public boolean saveApiKey(final String key) {
		return save(API_KEY, key);
	}

    
	/**
	 * saves the changed setting to config file
	 */
	private boolean save(final String key, final String value) {

		// writeProps replaces the whole file, so the props are rebuilt from the entire cache to
		// keep every other setting. The cache is updated only after the write, so a failed write
		// leaves the cached value unchanged.
		try {
			Properties props = new Properties();
			cache.forEach((k, v) -> props.put(k, v));
			props.put(key, value);
			writeProps(props, propsFile());
			cache.put(key, value);
			log.info("Saved setting: [{} - {}]", key, value);

		} catch (Exception e) {
			// The dialog has no parent window and blocks until dismissed.
			JOptionPane.showMessageDialog(null, e.getMessage(), "Save Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	
	private File propsFile() {
		
		String path = CONFIG_DIR + File.separator + FILE_NAME;
		return new File(path);
	}
	
	
	private void initPropertiesFile() {

		try {
			File propsFile = propsFile();
			
			// An absent file is created so the load below has something to read; an empty file has
			// no entries, so every default is filled in.
			if (!propsFile.exists()) {
				FileSystem.createNewFile(propsFile.getAbsolutePath());
			}
			validatePropsFile(propsFile); // validates the config file and caches the values
		} catch (Exception e) {
			// Any failure before the last step of validatePropsFile leaves the cache empty.
			e.printStackTrace();
		}
	}
	
	
	private void validatePropsFile(final File file) throws IOException {
		
		Properties props = new Properties();
		
		try (FileInputStream fis = new FileInputStream(file);) {
			
			props.load(fis);
			
		}
		
		// Only keys absent from the file take defaults; existing values and keys outside DEFAULT
		// are kept. A file holding only beep=true ends with beep=true, sync=true,
		// orders.parallel.exec=true, sync.interval=20, api.key set to API_KEY_MSG and ipc.path set
		// to CONFIG_DIR.
		Set<Map.Entry<Object, Object>> entries = DEFAULT.entrySet();
		
		for (Map.Entry<Object, Object> entry : entries) {
			
			Object value = props.get(entry.getKey());
			if (value == null) {
				props.put(entry.getKey().toString(), entry.getValue().toString());
			}
		}
		
		// The file is rewritten even when no default was added.
		writeProps(props, file);
		props.forEach((k, v) -> cache.put(k.toString(), v.toString()));
	}
	
	
	private void writeProps(final Properties props, final File file) throws IOException {
		
		try (FileOutputStream fos = new FileOutputStream(file);) {
			
			props.store(fos, null);
			
		}
	}
}
