/*
 * Permission gate that reports every permission as granted, never asks for a rationale, and whose
 * result check accepts any grant array, empty included.
 */
package app.permission

class AllowAllPolicy : PermissionGate() {
    override fun getResultCheck(): GrantResultCheck
        = AllowAllArrayCheck()

    override fun isGranted(permission: PermissionType): Boolean {
        return true
    }

    override fun shouldShowRationale(permission: PermissionType): Boolean {
        return false
    }

    class AllowAllArrayCheck : GrantResultCheck() {
        override fun areAllGranted(grantResults: IntArray): Boolean {
            return true
        }
    }
}
