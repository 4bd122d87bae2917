/*
 * Collects claimed signer roles as plain strings in insertion order; the one-argument overload
 * passes false as the encoding flag.
 */
package abc.xades;

import java.util.ArrayList;
import java.util.List;

class SignerRoles {
    List<String> claimedRoles;
    SignerRoles() {
        claimedRoles=new ArrayList<String>();
    }
    void addClaimedRole(String roleInfo, boolean encodingReq) {
        claimedRoles.add(roleInfo);
    }
    void addClaimedRole(String roleInfo) {
        addClaimedRole(roleInfo,false);
    }
}
