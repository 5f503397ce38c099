package com.privavik.secure.client.delivery.example.ldap;

import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUser;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateResponse;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserLookupRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserLookupResponse;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserSearchRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserSearchResponse;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUsersExtension;
import com.privavik.pulse.server.delivery.extension.user.ExternalUserCapability;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * An external user provider implementation for the LDAP protocol. It
 * uses the LDAP connection paramaters specified in the ldap.properties
 * file to connect to the user directory.
 */
public class LDAPExternalUsersImpl extends DeliveryExternalUsersExtension
{
    /**
     * key name used in the properties file identifying whether extra logging
     * should be activated
     */
    private final static String PROP_DEBUG = "debug"; //$NON-NLS-1$

    /**
     * the attribute containing the display name of the user.
     */
    private static final String ATTR_NAME = "cn"; //$NON-NLS-1$

    /**
     * the attribute containing the login id (user name) of the user.
     */
    private static final String ATTR_ID = "uid"; //$NON-NLS-1$

    /**
     * which attributes we need when looking up user information.
     */
    private static final String[] USER_ATTRS =
            new String[] { ATTR_NAME, ATTR_ID };

    /**
     * There are two directory lookup paramaters, one used for the
     * authentication phase and another used for the regular user lookup. See
     * {@link #loadContextProperties(ContextMode)}.
     */
    private static enum ContextMode
    {
        /**
         * parameters for looking up users
         */
        LOOKUP("lookup.prop."), //$NON-NLS-1$

        /**
         * parameters for authenticating users
         */
        AUTHENTICATE("authenticate.prop."); //$NON-NLS-1$

        private String prefix;

        ContextMode(String prefix)
        {
            this.prefix = prefix;
        }

        /**
         * @return the prefix that should be used on each of the properties
         *         fietd
         */
        public String getPrefix()
        {
            return prefix;
        }
    };

    /**
     * the name of the directory context in which users are searched
     */
    private static final String PROP_CONTEXT_NAME = "lookup.context.name"; //$NON-NLS-1$;

    /**
     * the search query for which users are presented when searching
     */
    private static final String PROP_SEARCH_FILTER = "lookup.filter.search"; //$NON-NLS-1$

    /**
     * the lookup query that retrieves a single user by its id.
     */
    private static final String PROP_LOOKUP_FILTER = "lookup.filter.lookup"; //$NON-NLS-1$

    private Properties properties;

    private static Logger logger =
            Logger.getLogger(LDAPExternalUsersImpl.class.getName());

    private File propFile;

    public LDAPExternalUsersImpl()
    {
        super();
        properties = loadProperties();
    }

    /**
     * <p>
     * In this implementation, we only support user lookup.
     * </p>
     * 
     * <p>
     * {@inheritDoc}
     * </p>
     * 
     * @see com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUsersExtension#getExternalUserCapabilities()
     */
    @Override
    public Set<ExternalUserCapability> getExternalUserCapabilities()
    {
        Set<ExternalUserCapability> capabilities =
                new HashSet<ExternalUserCapability>();
        capabilities.add(ExternalUserCapability.USER_LOOKUP);
        return capabilities;
    }

    /**
     * Attempts to load the properties from the ldap.properties file.
     * 
     * @throws IllegalStateException
     *             if the file doesn't exist or there was a problem
     *             reading/loading the properties file.
     */
    private Properties loadProperties()
    {
        // location of the data folder is determined by using
        // the defined system property.
        propFile = new File(System
                .getProperty("com.privavik.pulse.server.delivery.data.dir"), //$NON-NLS-1$
                "server/ldap.properties"); //$NON-NLS-1$
        if (!propFile.isFile())
        {
            logger.log(Level.SEVERE, "Unable to find ldap properties file on " //$NON-NLS-1$
                    + propFile.getPath());
            throw new IllegalStateException(
                    "Unable to find ldap properties file on " + propFile.getPath()); //$NON-NLS-1$
        }

        // ... try loading the file with the standard Java properties file
        // format.
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(propFile))
        {
            prop.load(in);
            return prop;
        }
        catch (Exception e)
        {
            // wrap it up in an IllegalStateException and forward it up.
            logger.log(Level.SEVERE, "Unable to find ldap properties file on " //$NON-NLS-1$
                    + propFile.getPath(), e);
            throw new IllegalStateException(
                    "Unable to find ldap properties file on " + propFile.getPath(), e); //$NON-NLS-1$
        }
    }

    /**
     * looks up all properties starting with the prefix and return its key with
     * the prefix removed. For example: if the mode.prefix is "foo."<br/>
     * and the property contains "foo.property"="bar", then the returned
     * properties will contain "property"="bar".
     * 
     * @param mode
     *            a {@link ContextMode}
     * @return a new Properties object
     */
    private Properties loadContextProperties(ContextMode mode)
    {
        // the prefix is either the LOOKUP or the AUTHENTICATE prefix.
        String prefix = mode.getPrefix();
        Properties contextProperties = new Properties();

        // copy only those properties with the given prefix, minus the prefix
        // itself.
        Enumeration<Object> keys = properties.keys();
        while (keys.hasMoreElements())
        {
            String propertykey = keys.nextElement().toString();
            if (propertykey.startsWith(prefix))
            {
                String realKey = propertykey.substring(prefix.length());
                String value = properties.getProperty(propertykey);
                contextProperties.put(realKey, value);
            }
        }

        return contextProperties;
    }

    /**
     * A simple method to retrieve a property from the loaded properties of the
     * ldap.properties file.
     * 
     * @param key
     *            a String containing the key of the property.
     * @return the value for the key.
     */
    public String getProperty(String key)
    {
        if (properties == null)
            return null;
        return properties.getProperty(key);
    }

    /**
     * A simple method that returns a new {@link SearchControls} object that
     * includes the "cn" and "uid" attributes in the return statement.
     * 
     * @return a new {@link SearchControls} object.
     */
    private SearchControls getSearchControls()
    {
        SearchControls searchCtrls = new SearchControls();
        searchCtrls.setReturningAttributes(USER_ATTRS);
        return searchCtrls;
    }

    /**
     * Overrides the base method call and tests weather the username and
     * password are correct LDAP authentication.
     */
    @Override
    public DeliveryExternalUserAuthenticateResponse validateUser(
            DeliveryExternalUserAuthenticateRequest request)
    {
        String userId = request.getUserID();
        if (userId == null)
        {
            return request.newInvalidUserResponse("User id must not be null");
        }
        char[] passwordArray = request.getUserPassword();
        if (passwordArray == null || passwordArray.length == 0)
        {
            return request.newInvalidPasswordResponse("Password must not be null");
        }
        String password = new String(passwordArray);
        DirContext ctx = null;
        try
        {
            Properties env = loadContextProperties(ContextMode.LOOKUP);

            ctx = new InitialDirContext(env);
            SearchResult userResult = lookupLdapUser(ctx, userId);
            if (userResult == null)
            {
                return request.newInvalidUserResponse("Unable to find user "
                        + userId);
            }
            if (!authenticateUser(userResult, password))
            {
                return request.newInvalidPasswordResponse("Invalid password for "
                        + userId);
            }
            return request.newSuccessResponse(createUser(userResult, request));
        }
        catch (NamingException e)
        {
            if (isDebug())
            {
                logger.log(Level.SEVERE, "Unable to validate user", e); //$NON-NLS-1$
            }
            return request.newErrorResponse("Unable to validate user", e);
        }
        finally
        {
            if (ctx != null)
                try
                {
                    ctx.close();
                }
                catch (NamingException e)
                {
                }
        }
    }

    private boolean authenticateUser(SearchResult userResult, String password)
            throws NamingException
    {
        // Load the authenticate properties and add
        // user's password from the incoming request.
        Properties env = loadContextProperties(ContextMode.AUTHENTICATE);
        env.put(Context.SECURITY_PRINCIPAL, userResult.getNameInNamespace());
        env.put(Context.SECURITY_CREDENTIALS, password);
        InitialDirContext dirContext;
        try
        {
            dirContext = new InitialDirContext(env);
            dirContext.close();
            return true;
        }
        catch (AuthenticationException e1)
        {
            if (isDebug())
            {
                logger.log(Level.WARNING, "Unable to authenticate user", e1); //$NON-NLS-1$
            }
        }
        catch (NamingException e)
        {
            // not a wrong password: validateUser answers with an error response
            logger.log(Level.SEVERE, "Unable to authenticate user", e); //$NON-NLS-1$
            throw e;
        }
        return false;
    }

    /**
     * Escapes the characters that have a special meaning inside an LDAP search
     * filter value, so a user id can only match itself.
     */
    private static String escapeFilterValue(String value)
    {
        if (value == null)
            return null;
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '\\':
                    escaped.append("\\5c"); //$NON-NLS-1$
                    break;
                case '*':
                    escaped.append("\\2a"); //$NON-NLS-1$
                    break;
                case '(':
                    escaped.append("\\28"); //$NON-NLS-1$
                    break;
                case ')':
                    escaped.append("\\29"); //$NON-NLS-1$
                    break;
                case '\u0000':
                    escaped.append("\\00"); //$NON-NLS-1$
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private SearchResult lookupLdapUser(DirContext ctx, String userId)
            throws NamingException
    {
        String contextName = getProperty(PROP_CONTEXT_NAME);
        if (contextName == null || contextName.length() == 0)
        {
            String errorMessage = MessageFormat
                    .format(
                            "Unable to read {0} from properties ldap properties file on {1}, please check your file and restart the server", PROP_CONTEXT_NAME, propFile.getPath()); //$NON-NLS-1$
            logger.log(Level.WARNING, errorMessage);
            return null;
        }
        String lookupFormat = getProperty(PROP_LOOKUP_FILTER);
        if (lookupFormat == null || lookupFormat.length() == 0)
        {
            String errorMessage = MessageFormat
                    .format(
                            "Unable to read {0} from properties ldap properties file on {1}, please check your file and restart the server", PROP_LOOKUP_FILTER, propFile.getPath()); //$NON-NLS-1$
            logger.log(Level.WARNING, errorMessage);
            return null;
        }
        String filter = MessageFormat.format(lookupFormat, escapeFilterValue(userId));

        NamingEnumeration<SearchResult> answer =
                ctx.search(contextName, filter, getSearchControls());

        if (answer.hasMore())
        {
            SearchResult next = answer.next();
            if (answer.hasMore())
            {
                logger
                        .log(Level.WARNING, "Error: The lookup operation returned more than one user"); //$NON-NLS-1$
                return null;
            }
            return next;
        }
        return null;
    }

    /**
     * Overrides the base method to implement a search request. This
     * implementation uses a single free text search criteria and runs a LDAP
     * search using the value contained in the search string using the
     * "lookup.context.name" and the "lookup.filter.search" keys in the
     * ldap.properties file.
     */
    @Override
    public DeliveryExternalUserSearchResponse searchUsers(
            DeliveryExternalUserSearchRequest request)
    {
        String searchQuery = request.getSearchQuery();
        DirContext ctx = null;
        try
        {
            Properties env = loadContextProperties(ContextMode.LOOKUP);

            ctx = new InitialDirContext(env);
            String contextName = getProperty(PROP_CONTEXT_NAME);
            if (contextName == null || contextName.length() == 0)
            {
                String errorMessage = MessageFormat
                        .format(
                                "Unable to read {0} from properties ldap properties file on {1}, please check your file and restart the server", PROP_CONTEXT_NAME, propFile.getPath()); //$NON-NLS-1$
                logger.log(Level.WARNING, errorMessage);
                return request.newErrorResponse(errorMessage, null);
            }
            String filterFormat = getProperty(PROP_SEARCH_FILTER);
            if (filterFormat == null || filterFormat.length() == 0)
            {
                String errorMessage = MessageFormat
                        .format(
                                "Unable to read {0} from properties ldap properties file on {1}, please check your file and restart the server", PROP_SEARCH_FILTER, propFile.getPath()); //$NON-NLS-1$
                logger.log(Level.WARNING, errorMessage);
                return request.newErrorResponse(errorMessage, null);
            }
            String filter =
                    MessageFormat.format(filterFormat, new Object[] { escapeFilterValue(searchQuery) });

            NamingEnumeration<SearchResult> answer =
                    ctx.search(contextName, filter, getSearchControls());
            SortedSet<DeliveryExternalUser> users =
                    new TreeSet<DeliveryExternalUser>();
            while (answer.hasMore())
            {
                SearchResult next = answer.next();
                DeliveryExternalUser nextUser = createUser(next, request);
                if (nextUser != null)
                {
                    users.add(nextUser);
                }
            }

            if (users.isEmpty())
            {
                return request.newNoMatchesResponse(
                        "Unable to find users with query " + searchQuery);
            }
            return request.newFoundResponse(users);
        }
        catch (NamingException e)
        {
            if (isDebug())
            {
                logger.log(Level.SEVERE, "Unable to search users", e); //$NON-NLS-1$
            }
            return request.newErrorResponse("Unable to search users", e);
        }
        finally
        {
            if (ctx != null)
                try
                {
                    ctx.close();
                }
                catch (NamingException e)
                {
                }
        }
    }

    @Override
    public DeliveryExternalUserLookupResponse lookupUsers(
            DeliveryExternalUserLookupRequest request)
    {
        DirContext ctx = null;
        try
        {
            Properties env = loadContextProperties(ContextMode.LOOKUP);

            ctx = new InitialDirContext(env);
            SortedSet<DeliveryExternalUser> users =
                    new TreeSet<DeliveryExternalUser>();
            for (String nextID : request.getUserIDs())
            {
                SearchResult userResult = lookupLdapUser(ctx, nextID);
                if (userResult != null)
                {
                    DeliveryExternalUser newUser =
                            createUser(userResult, request);
                    if (newUser != null)
                    {
                        users.add(newUser);
                    }
                }
            }
            return request.newSuccessResponse(users);
        }
        catch (NamingException e)
        {
            if (isDebug())
            {
                logger.log(Level.SEVERE, "Unable to lookup users", e); //$NON-NLS-1$
            }
            return request.newErrorResponse("Unable to lookup users", e);
        }
        finally
        {
            if (ctx != null)
                try
                {
                    ctx.close();
                }
                catch (NamingException e)
                {
                }
        }
    }

    private DeliveryExternalUser createUser(SearchResult result,
            DeliveryExternalUserRequest request) throws NamingException
    {
        Attributes attributes = result.getAttributes();
        String userId = getAttributeValue(attributes, ATTR_ID);
        if (userId == null)
        {
            return null;
        }
        String displayName = getAttributeValue(attributes, ATTR_NAME);
        if (displayName == null)
        {
            return null;
        }
        DeliveryExternalUser user = request.newUser(userId);
        user.setDisplayName(displayName);
        return user;
    }

    @Override
    public DeliveryExternalUserLookupResponse lookupAdmins(
            DeliveryExternalUserLookupRequest request)
    {
        // administrative lookups are left to the base implementation.
        return super.lookupAdmins(request);
    }

    private String getAttributeValue(Attributes attributes, String key)
            throws NamingException
    {
        Attribute attribute = attributes.get(key);
        if (attribute != null && attribute.size() != 0)
        {
            Object value = attribute.get(0);
            if (value == null)
            {
                return null;
            }
            if (!(value instanceof String))
            {
                return null;
            }
            return (String) value;
        }
        return null;
    }

    /**
     * @return a boolean indicating whether debug logging is enabled in the
     *         properties of this user provider.
     */
    private boolean isDebug()
    {
        if (properties == null)
        {
            return false;
        }
        String debugValue = properties.getProperty(PROP_DEBUG, "false"); //$NON-NLS-1$
        return Boolean.parseBoolean(debugValue);
    }
}
