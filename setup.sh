#!/usr/bin/env bash
# Run as root: makes this machine hold what the two programs name.
set -e
cd "$(dirname "$0")"

# ImageMagick, called by StartIM as /usr/local/bin/convert and /usr/local/bin/compare.
if [ ! -e /usr/bin/compare ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y imagemagick
fi
for tool in convert compare; do
    [ -e /usr/local/bin/$tool ] || [ -L /usr/local/bin/$tool ] || ln -s /usr/bin/$tool /usr/local/bin/$tool
done

# The galen homes of Start and StartIM, with Start's templates.
mkdir -p /Users/tester/galen/dumps /Users/tester/galen/testcases /Users/tester/galen/testconfig /Users/jdoe/galen/dumps
cp testcases/img_comp.tmp /Users/tester/galen/testcases/
cp testconfig/img_comp.tmp /Users/tester/galen/testconfig/
