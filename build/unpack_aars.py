#!/usr/bin/env python3
"""Unpacks each AAR in <dir>/aar-files to <dir>/aars/<name>/ and its classes.jar into <dir>/classes."""
import io, os, sys, zipfile

target = sys.argv[1]
for name in sorted(os.listdir(os.path.join(target, "aar-files"))):
    if not name.endswith(".aar"):
        continue
    out = os.path.join(target, "aars", name[:-4])
    with zipfile.ZipFile(os.path.join(target, "aar-files", name)) as aar:
        aar.extractall(out)
        if "classes.jar" in aar.namelist():
            with zipfile.ZipFile(io.BytesIO(aar.read("classes.jar"))) as jar:
                for entry in jar.namelist():
                    if entry.endswith(".class"):
                        jar.extract(entry, os.path.join(target, "classes"))
