#!/bin/sh
# Update script that the stand-in cloud service offers as /shell/xgz_update.sh. A real update installs the
# newer build; this plain one only notes, in the folder it was saved to, that it ran.
echo "xgz_update.sh ran as $(id -un)" >> "$(dirname "$0")/xgz_update.log"
