/*
 * Reads S3 objects through a local file cache. The bucket listing is taken once in the
 * constructor. Each read copies an object into cacheConfigs only if no local copy exists or S3's
 * last-modified time is newer, then reads the local file. Keys missing from that listing, or
 * deleted before the copy, read as "".
 */
package org.rallavan.server.main.aws;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.main.config.S3Reader;
import org.zinutils.utils.FileUtils;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.S3Object;

public class CopyReader implements S3Reader {
	private final Logger logger = LoggerFactory.getLogger("tdaserver");
	private final S3Client s3;
	private final String bucket;
	private final File cacheConfigs;
	private final TreeMap<String, S3Object> s3info;

	public CopyReader(S3Client s3, String bucket, File cacheConfigs) {
		this.s3 = s3;
		this.bucket = bucket;
		this.cacheConfigs = cacheConfigs;
		s3info = new TreeMap<>();
		
		// A one-time snapshot: objects added to the bucket later resolve to null.
		ListObjectsResponse lor = s3.listObjects(ListObjectsRequest.builder().bucket(bucket).build());
		
		for (S3Object f : lor.contents()) {
			s3info.put(f.key(), f);
		}
	}

	@Override
	public String read(String key) throws IOException {
		File ret = resolve(key);
		if (ret == null)
			return "";
		return FileUtils.readFile(ret);
	}

	public File resolve(String key) {
		S3Object info = s3info.get(key);
		if (info == null)
			return null;
		File cto = new File(cacheConfigs, key);
		boolean docopy;
		if (!cto.exists())
			docopy = true;
		else {
			// A local copy with an mtime equal to S3's last-modified time is reused. Only a
			// strictly newer S3 time triggers a copy.
			if (info.lastModified().toEpochMilli() > cto.lastModified()) {
				docopy = true;
			} else
				docopy = false;
		}
		if (docopy) {
			try {
				logger.info("Copying " + bucket + ":" + key + " to " + cto);
				FileUtils.copyStreamToFile(s3.getObject(GetObjectRequest.builder().bucket(bucket).key(key).build()), cto);
				return cto;
			} catch (NoSuchKeyException ex) {
				logger.error("cannot read " + key);
				return null;
			}
		} else {
			logger.info("Reading " + cto);
			return cto;
		}
	}

}
