# Phone stand-in for Magisk's util_functions.sh: install_module unpacks $ZIPFILE into the tweaks
# module's folder.
install_module() {
    [ -f "$ZIPFILE" ] || { echo "! Zip file $ZIPFILE not found"; return 1; }
    mkdir -p /data/adb/modules/dftweaks
    unzip -o "$ZIPFILE" -d /data/adb/modules/dftweaks > /dev/null || { echo "! Unable to extract zip file"; return 1; }
    echo "- Module installed: success"
}
