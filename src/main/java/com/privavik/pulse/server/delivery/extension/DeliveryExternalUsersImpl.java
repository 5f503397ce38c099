/*
 * Simulates an external user directory in which any id made of "user" and an integer names a user,
 * with no stored data behind it. Authentication, search and lookup each lowercase the id, strip
 * the prefix, parse the rest as an int and build the user through simulateUser, so both the
 * returned id and the display name come from that number. A password is accepted only when it
 * equals "password" plus the parsed number. Search returns fifty users for a wildcard query, or
 * one user for an exact id, and lookup skips ids it cannot parse.
 */
package com.privavik.pulse.server.delivery.extension;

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

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DeliveryExternalUsersImpl extends DeliveryExternalUsersExtension{

    private static final String USER_ID_PREFIX = "user";
    
    @Override
    public Set<ExternalUserCapability> getExternalUserCapabilities() {
        // USER_LOOKUP is the only capability reported, and a fresh set is built on every call.
        Set<ExternalUserCapability> capabilities = new HashSet<ExternalUserCapability>();
        capabilities.add(ExternalUserCapability.USER_LOOKUP);
        return capabilities;
    }

    @Override
    public DeliveryExternalUserAuthenticateResponse validateUser(
            DeliveryExternalUserAuthenticateRequest request) {
        
        String userID = request.getUserID();
        char[] userPassword = request.getUserPassword();
        
        // These checks run before trim, which would throw on a null id.
        if(userID == null){
            return request.newInvalidUserResponse("User id must not be null and must be 4 characters long or greater");
        }
        if(userPassword == null){
            return request.newInvalidPasswordResponse("Password must be 4 characters long or greater");
        }
        
        //validate the user id
         String normalizedUserID = userID.trim().toLowerCase();
         
         // The prefix test follows trimming and lowercasing, so " User7 " passes.
         if(!normalizedUserID.toLowerCase().startsWith(USER_ID_PREFIX)){
             return request.newInvalidUserResponse("There is no registered user matching [" + userID +"]");
         }
         
         // For "user42" this leaves "42"; parseInt also accepts a sign, so "user-3" yields -3.
         String userNumberText = normalizedUserID.substring(USER_ID_PREFIX.length());
             
         int userNumber;
         try {
             userNumber = Integer.parseInt(userNumberText);
         } catch (NumberFormatException e) {
             return request.newInvalidUserResponse("Invalid user number [" + userNumberText + "]");
         }
         
        
        // The expected password comes from the parsed number, not the typed text, so "user007"
        // must supply "password7".
        if(!Arrays.equals("password".concat(String.valueOf(userNumber)).toCharArray(), userPassword)){
            return request.newInvalidPasswordResponse("Invalid password for " + userID);
        }
        // The returned user's id is rebuilt from the number, so a login as "User007" comes back as
        // "user7".
        return request.newSuccessResponse(simulateUser(request, userNumber));
    }

    @Override
    public DeliveryExternalUserSearchResponse searchUsers(
            DeliveryExternalUserSearchRequest request) {
        
        String searchQuery = request.getSearchQuery();
        
        // Wildcards are matched before trimming or lowercasing, so "USER*" reaches the prefix
        // path, fails to parse "*" and returns no matches.
        if((searchQuery.length() == 0) || (searchQuery.equals("*")) || (searchQuery.equals("user*"))){
            return simulateUsers(request);
        }

        String normalizedUserID = searchQuery.trim().toLowerCase();
        if(!normalizedUserID.toLowerCase().startsWith(USER_ID_PREFIX)){
            return request.newNoMatchesResponse("No results found, try '*' or 'user*'");
        }
        
        String userNumberText = normalizedUserID.substring(USER_ID_PREFIX.length());
            
        int userNumber;
        try {
            userNumber = Integer.parseInt(userNumberText);
        } catch (NumberFormatException e) {
            return request.newNoMatchesResponse("No results found, try '*' or 'user*'");
        }
        
        // A TreeSet without a comparator orders and deduplicates users by DeliveryExternalUser's
        // natural ordering.
        SortedSet<DeliveryExternalUser> users = new TreeSet<DeliveryExternalUser>();
        users.add(simulateUser(request, userNumber));
        
        return request.newFoundResponse(users);
    }

    private DeliveryExternalUserSearchResponse simulateUsers(DeliveryExternalUserSearchRequest request) {

        // The loop yields user0 through user49 whatever the wildcard was.
        int noofusers = 50;
        SortedSet<DeliveryExternalUser> users = new TreeSet<DeliveryExternalUser>();
        for(int i = 0; i < noofusers; i++){
            users.add(simulateUser(request, i));
        }
        
        return request.newFoundResponse(users);
    }

    @Override
    public DeliveryExternalUserLookupResponse lookupUsers(
            DeliveryExternalUserLookupRequest request) {
        
        SortedSet<DeliveryExternalUser> users = new TreeSet<DeliveryExternalUser>();
        
        for(String userID: request.getUserIDs()){
            
            // Unlike the other methods, ids are not trimmed here, so " user5" is skipped.
            String normalizedUserID = userID.toLowerCase();
            if(!normalizedUserID.toLowerCase().startsWith(USER_ID_PREFIX)){
                continue;
            }
            
            String userNumberText = normalizedUserID.substring(USER_ID_PREFIX.length());
            int userNumber;
            try {
                userNumber = Integer.parseInt(userNumberText);
            } catch (NumberFormatException e) {
                // An unparsable id is dropped instead of failing the whole request.
                continue;
            }
            
            users.add(simulateUser(request, userNumber));
        }
        
        return request.newSuccessResponse(users);
    }
    
    /**
     * The id is the prefix plus the decimal number and the display name reuses it, so uid 3 gives
     * "user3" and "Long Name 3".
     */
    private DeliveryExternalUser simulateUser(DeliveryExternalUserRequest request, int uid){
        DeliveryExternalUser user = request.newUser(USER_ID_PREFIX + uid);
        user.setDisplayName("Long Name " + uid);
        return user;
    }
}
