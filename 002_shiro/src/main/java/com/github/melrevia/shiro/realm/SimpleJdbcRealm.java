/*
 * Runs JdbcRealm's normal lookup, then swaps the salt on the returned info in place. The new salt
 * is a Serializable wrapper holding the same bytes. Info of another type, and info without a salt,
 * is returned unchanged.
 */
package com.github.melrevia.shiro.realm;

import java.io.Serializable;
import java.util.Objects;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.codec.Hex;
import org.apache.shiro.realm.jdbc.JdbcRealm;
import org.apache.shiro.util.ByteSource;

/**
 * {@link JdbcRealm} whose AuthenticationInfo can be cached in Redis: Shiro's salt object is not
 * Serializable, so the salt is handed back as a Serializable {@link ByteSource} with the same bytes.
 */
public class SimpleJdbcRealm extends JdbcRealm {

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // Any AuthenticationException from the JDBC lookup, for example for an unknown account,
        // propagates untouched.
        AuthenticationInfo info = super.doGetAuthenticationInfo(token);
        // The instanceof test is false for null, so a null result is returned as is.
        if (info instanceof SimpleAuthenticationInfo) {
            SimpleAuthenticationInfo simpleInfo = (SimpleAuthenticationInfo) info;
            ByteSource salt = simpleInfo.getCredentialsSalt();
            // A realm configured without salts leaves the salt null, and nothing is replaced.
            if (Objects.nonNull(salt)) {
                // The wrapper holds the same bytes, so credential matching hashes exactly as
                // before the swap.
                simpleInfo.setCredentialsSalt(new SerializableByteSource(salt.getBytes()));
            }
        }
        return info;
    }

    /**
     * A {@link ByteSource} that Java serialization accepts.
     */
    private static final class SerializableByteSource implements ByteSource, Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Holds the array it was given; getBytes hands out that same array.
         */
        private final byte[] bytes;

        private SerializableByteSource(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public byte[] getBytes() {
            return bytes;
        }

        @Override
        public String toHex() {
            // Encoded again on each call from the held bytes; nothing is cached.
            return Hex.encodeToString(bytes);
        }

        @Override
        public String toBase64() {
            return Base64.encodeToString(bytes);
        }

        @Override
        public boolean isEmpty() {
            // An empty salt, such as new byte[0], reports true.
            return bytes.length == 0;
        }
    }
}
